/*
 * Drives WechatBridge and its two activities under Robolectric, where each request that passes
 * validation stops at the SDK signing check. Replies are read back from logcat:
 * ExportJavaFunction.CallBackToJS logs each one under its tag as owner class, method and JSON
 * value, and lastReply parses the newest line. launch() from MainActivityTest first runs the
 * launcher, which attaches the bridge.
 */
package com.melrovia.nativebridge;

import static com.melrovia.nativebridge.MainActivityTest.idle;
import static com.melrovia.nativebridge.MainActivityTest.launch;
import static com.melrovia.nativebridge.MainActivityTest.textViews;
import static com.melrovia.nativebridge.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// The OpenSDK's classes carry no stack map frames, which the JVM's verifier needs; Robolectric's
// instrumentation writes them.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class WechatBridgeTest {
  /**
   * A fixed state, which the authorize reply must echo.
   */
  private static final String STATE = "state_0123456789abcdef";

  /** The log lines of the replies that reached the game's JS through the engine. */
  private static List<ShadowLog.LogItem> replies() {
    // idle() first runs anything posted to the main looper, so a reply sent from there is logged
    // before the log is read.
    idle();
    return ShadowLog.getLogsForTag("ExportJavaFunction");
  }

  private static JSONObject authorize(String appId, long expiresIn) throws Exception {
    ShadowLog.clear();
    // expiresAt is absolute: now plus expiresIn milliseconds, so a negative expiresIn gives a time
    // in the past.
    WechatBridge.authorize(new JSONObject().put("appId", appId).put("state", STATE).put("scope", "snsapi_userinfo")
        .put("expiresAt", System.currentTimeMillis() + expiresIn).toString());
    return lastReply("authorize");
  }

  private static JSONObject lastReply(String method) throws Exception {
    List<ShadowLog.LogItem> logs = replies();
    String prefix = WechatBridge.class.getName() + "." + method + " ";
    // Only the newest reply is parsed, so callers clear the log before each call; on an empty log
    // get(-1) throws.
    String msg = logs.get(logs.size() - 1).msg;
    assertTrue(msg, msg.startsWith(prefix));
    return new JSONObject(msg.substring(prefix.length()));
  }

  @Test public void authorize_checksTheRequestThenStopsAtTheSigningCheck() throws Exception {
    launch();
    JSONObject ok = authorize(PublicConfig.WECHAT_APP_ID, 60_000);
    assertEquals(STATE, ok.getString("state"));
    assertFalse(ok.getBoolean("cancelled"));
    // A well-formed request with the configured app id passes validation and fails only at the
    // signing check, still echoing the state with cancelled false.
    assertEquals("SDK_SIGNING_MISMATCH", ok.getString("error"));
    assertEquals("INVALID_REQUEST", authorize("wx0000000000000000", 60_000).getString("error"));
    // Expiry is bounded on both sides: one second in the past and 700 seconds (about 11.7 minutes)
    // ahead are both refused, while one minute ahead passes.
    assertEquals("AUTH_EXPIRED", authorize(PublicConfig.WECHAT_APP_ID, -1_000).getString("error"));
    assertEquals("AUTH_EXPIRED", authorize(PublicConfig.WECHAT_APP_ID, 700_000).getString("error"));
    ShadowLog.clear();
    // A request with only a state and no appId, scope or expiresAt gives the generic NATIVE_ERROR,
    // not INVALID_REQUEST.
    WechatBridge.authorize(new JSONObject().put("state", STATE).toString());
    assertEquals("NATIVE_ERROR", lastReply("authorize").getString("error"));
  }

  @Test public void share_refusesABadIdAndStopsAtTheSigningCheck() throws Exception {
    launch();
    JSONObject share = new JSONObject().put("requestId", "bad").put("type", "text").put("scene", "session")
        .put("text", "hello");
    ShadowLog.clear();
    WechatBridge.share(share.toString());
    JSONObject busy = lastReply("share");
    // The requestId bad is refused with SDK_BUSY and accepted false, while share-0001 gets as far
    // as the signing check.
    assertEquals("SDK_BUSY", busy.getString("error"));
    assertFalse(busy.getBoolean("accepted"));
    ShadowLog.clear();
    WechatBridge.share(share.put("requestId", "share-0001").toString());
    assertEquals("SDK_SIGNING_MISMATCH", lastReply("share").getString("error"));
    ShadowLog.clear();
    // An empty auth response handed straight to response() produces no reply at all.
    WechatBridge.response(new SendAuth.Resp());
    assertTrue(replies().isEmpty());
  }

  @Test public void diagnostics_closesInReleaseAndReportsToItsOwnScreenInDebug() {
    // By default the app is not debuggable, so the diagnostics screen finishes at once.
    assertTrue(Robolectric.buildActivity(NativeSdkDiagnostics.class).setup().get().isFinishing());
    // Setting the debuggable flag on the app's info turns the screen on; its first text then lists
    // the package name, the app id and the expected certificate MD5.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    NativeSdkDiagnostics screen = Robolectric.buildActivity(NativeSdkDiagnostics.class).setup().get();
    List<String> shown = texts(screen.findViewById(android.R.id.content));
    assertTrue(shown.get(0).contains(screen.getPackageName()) && shown.get(0).contains(PublicConfig.WECHAT_APP_ID)
        && shown.get(0).contains(PublicConfig.EXPECTED_CERT_MD5));
    // Each button's result is shown on the screen as the SDK code, and nothing is logged under the
    // JS reply tag.
    for (String label : new String[]{"测试微信授权（不换Token）", "打开微信好友分享"}) {
      ShadowLog.clear();
      find(screen.findViewById(android.R.id.content), label).performClick();
      idle();
      assertTrue(texts(screen.findViewById(android.R.id.content)).contains("SDK返回：SDK_SIGNING_MISMATCH"));
      assertTrue(ShadowLog.getLogsForTag("ExportJavaFunction").isEmpty());
    }
  }

  private static Button find(View view, String label) {
    for (TextView text : textViews(view))
      if (text instanceof Button && text.getText().toString().equals(label)) return (Button) text;
    // Null when no button has the label, so performClick throws and the test fails.
    return null;
  }

  @Test public void callbackActivity_finishesWhenHandlingThrows() {
    // An empty intent makes handling throw, and the activity must still finish.
    Activity callback = Robolectric.buildActivity(WechatCallbackActivity.class, new Intent()).create().get();
    assertTrue(callback.isFinishing());
  }
}
