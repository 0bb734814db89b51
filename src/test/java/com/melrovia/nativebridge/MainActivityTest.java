/*
 * Runs the launcher under Robolectric and checks what it shows and logs. launch() and
 * awaitDialog() start MainActivity, then advance the real clock and the paused main looper
 * together until the boot's alert dialog exists, because the boot finishes off the main thread and
 * posts its result back. Tests read results from state that Robolectric keeps across launches
 * (ShadowAlertDialog, the MelroviaBoot log tag) and from the bridges' static methods, so launch()
 * clears that state first. Other test classes reuse launch, idle, textViews and texts.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Starts the launcher as Android would and waits until the boot has ended in its dialog. */
  static ActivityController<MainActivity> launch() {
    // Clearing both keeps a dialog or boot log from an earlier launch in the same test from
    // satisfying awaitDialog or the log assertions below.
    ShadowAlertDialog.reset();
    ShadowLog.clear();
    return awaitDialog(Robolectric.buildActivity(MainActivity.class).setup());
  }

  static ActivityController<MainActivity> awaitDialog(ActivityController<MainActivity> controller) {
    // Sixty seconds of wall time bound the wait; fail() ends the loop by throwing.
    long deadline = System.currentTimeMillis() + 60_000;
    while (ShadowAlertDialog.getLatestAlertDialog() == null) {
      if (System.currentTimeMillis() > deadline) fail("no boot dialog");
      idle();
    }
    return controller;
  }

  static void idle() {
    // The real sleep gives threads off the main thread time to progress, and idleFor then runs
    // whatever they posted to the paused main looper, the dialog included. An interruption becomes
    // a test failure instead of being swallowed.
    try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
  }

  /** The text views under view, depth first. */
  static List<TextView> textViews(View view) {
    List<TextView> out = new ArrayList<>();
    // A TextView subclass such as Button is collected too, which find() in WechatBridgeTest relies
    // on; children are visited in order, so the list is depth first.
    if (view instanceof TextView) out.add((TextView) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(textViews(((ViewGroup) view).getChildAt(i)));
    return out;
  }

  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    for (TextView text : textViews(view)) out.add(text.getText().toString());
    return out;
  }

  static String bootLog() {
    // Joins every MelroviaBoot log item's string form, so contains() can match a code anywhere in
    // the boot log.
    return ShadowLog.getLogsForTag("MelroviaBoot").toString();
  }

  /** README's start command runs this test: it prints what the screen showed. */
  @Test public void start() {
    // setup() without launch(): the screen is read before the dialog appears, so the first text
    // view is still the boot screen's title.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    List<String> boot = texts(controller.get().findViewById(android.R.id.content));
    System.out.println("Boot screen: " + String.join(" | ", boot));
    assertEquals("好友棋牌", boot.get(0));
    awaitDialog(controller);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
    assertEquals("无法启动游戏", shadowOf(dialog).getTitle().toString());
    // The log is passed as the message so a failure shows the whole boot log. Here the boot ends
    // on a failed resource read, and the log must hold no BOOT_ART_FALLBACK.
    assertTrue(bootLog(), bootLog().contains("BOOT_FAILED FileNotFoundException RESOURCE_READ_FAILED"));
    assertFalse(bootLog().contains("BOOT_ART_FALLBACK"));
    // A failed boot leaves no trusted entry, both while the activity lives and after destroy() has
    // run onDestroy and NativeBootstrap.stop.
    assertEquals("BOOT_NOT_VERIFIED", assertThrows(IllegalStateException.class, NativeBootstrap::trustedEntry).getMessage());
    controller.destroy();
    assertEquals("BOOT_NOT_VERIFIED", assertThrows(IllegalStateException.class, NativeBootstrap::trustedEntry).getMessage());
  }

  @Test public void boot_rejectsBadStateEnvelopeAndSignature() throws Exception {
    File root = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "melrovia-trusted");
    // 64 hex characters, the length of a SHA-256 digest; the release file sits in a directory of
    // that name.
    String digest = "ab".repeat(32);
    File release = new File(root, digest + "/runtime-release.json");
    release.getParentFile().mkdirs();
    // The key id is the SHA-256 of the configured public key's DER bytes, so this is the value
    // that matches the configured key.
    String keyId = TrustCrypto.sha256(Base64.decode(PublicConfig.PUBLIC_KEY_SPKI, Base64.NO_WRAP));
    // One envelope object is reused, and each case overwrites its keyId with put. The body is
    // valid Base64 of an empty JSON object, and the signature is 384 bytes, the size of a 3072-bit
    // RSA signature, but it does not verify.
    JSONObject envelope = new JSONObject().put("schema", 1).put("algorithm", "RSA-SHA256")
        .put("body", Base64.encodeToString("{}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
        .put("signature", Base64.encodeToString(new byte[384], Base64.NO_WRAP));
    // Each case is {digest in active.json, keyId, expected code}: an out-of-form digest fails at
    // the state, a key id other than the configured key's fails at the envelope, and the right key
    // id with a signature that does not check fails at the signature.
    String[][] cases = {{"ABC", keyId, "STATE_INVALID"}, {digest, "00".repeat(32), "ENVELOPE_INVALID"},
        {digest, keyId, "SIGNATURE_INVALID"}};
    for (String[] c : cases) {
      Files.write(new File(root, "active.json").toPath(),
          new JSONObject().put("sequence", 1).put("digest", c[0]).toString().getBytes(StandardCharsets.UTF_8));
      Files.write(release.toPath(), envelope.put("keyId", c[1]).toString().getBytes(StandardCharsets.UTF_8));
      // Each pass boots a fresh activity against the files just written and waits for its failure
      // dialog.
      launch();
      assertTrue(bootLog(), bootLog().contains("BOOT_FAILED IOException " + c[2]));
    }
  }

  @Test public void storage_keepsItemsAndEnforcesItsLimits() {
    launch();
    // A round trip through set, get and remove; get on a removed key gives null.
    NativeStorageBridge.setItem("melrovia.token", "v1");
    assertEquals("v1", NativeStorageBridge.getItem("melrovia.token"));
    NativeStorageBridge.removeItem("melrovia.token");
    assertNull(NativeStorageBridge.getItem("melrovia.token"));
    // A key without the melrovia prefix and a prefixed key of 201 characters are both refused on
    // read.
    for (String key : new String[]{"token", "melrovia" + "x".repeat(193)})
      assertEquals("STORAGE_KEY_INVALID",
          assertThrows(IllegalArgumentException.class, () -> NativeStorageBridge.getItem(key)).getMessage());
    // A null value and one of 16385 characters both fail with the size code, so null is refused,
    // not taken as a removal.
    for (String value : new String[]{null, "x".repeat(16385)})
      assertEquals("STORAGE_SIZE_LIMIT", assertThrows(IllegalArgumentException.class,
          () -> NativeStorageBridge.setItem("melrovia.token", value)).getMessage());
    String hex = NativeStorageBridge.randomHex();
    // 32 lowercase hex digits encode 16 bytes; two draws that differ are a smoke check, not proof
    // of randomness.
    assertTrue(hex.matches("[0-9a-f]{32}"));
    assertNotEquals(hex, NativeStorageBridge.randomHex());
  }

  @Test public void deviceStatus_readsBatteryAndNetwork() throws Exception {
    launch();
    Context app = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network and no battery broadcast yet, the status says offline and leaves out
    // the battery fields.
    shadowOf(cm).setActiveNetworkInfo(null);
    JSONObject offline = new JSONObject(NativeDeviceBridge.readStatus());
    assertEquals("offline", offline.getString("networkType"));
    assertFalse(offline.has("batteryPercent") || offline.has("charging"));

    // Sent sticky so it is still there when readStatus runs. Level 37 on a scale of 50 gives 37 *
    // 100 / 50 = 74 percent, and STATUS_FULL counts as charging.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
        .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setRssi(-60);
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    JSONObject online = new JSONObject(NativeDeviceBridge.readStatus());
    assertEquals(74, online.getInt("batteryPercent"));
    assertTrue(online.getBoolean("charging"));
    assertEquals("wifi", online.getString("networkType"));
    // The expected value comes from Android's five-level signal scale for an RSSI of -60 dBm, the
    // same call the bridge's answer is checked against.
    assertEquals(WifiManager.calculateSignalLevel(-60, 5), online.getInt("wifiStrength"));
  }
}
