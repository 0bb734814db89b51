/*
 * A debug-only screen for trying the WeChat SDK authorize and share calls by hand, built in code
 * as a scrolling vertical layout. Each button makes a fresh 32-character hex id and registers this
 * Activity with WechatBridge.diagnosticTarget under that id. It then hands a JSON request string
 * to WechatBridge. result updates the status line through runOnUiThread, so it can be called from
 * a non-UI thread. No authorization code is shown or stored here.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

public final class NativeSdkDiagnostics extends Activity {
  private TextView status;
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Non-debuggable builds close the screen before any view is built or WechatBridge.attach runs.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) { finish(); return; }
    WechatBridge.attach(this);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(28,22,28,22);
    TextView title = new TextView(this);
    title.setText("微信 SDK 联调（不绑定游戏账号）\n包名："+getPackageName()+"\nAppID："+PublicConfig.WECHAT_APP_ID+"\n登记签名 MD5："+PublicConfig.EXPECTED_CERT_MD5);
    root.addView(title);
    status = new TextView(this); status.setText("需要手机已安装微信。授权成功仅表示收到SDK回调，不是游戏登录。授权码不会显示或落盘。");
    root.addView(status);

    Button auth = new Button(this); auth.setText("测试微信授权（不换Token）"); root.addView(auth);
    auth.setOnClickListener(v -> {
      // The same random value goes to diagnosticTarget and into the request as state. The request
      // carries an expiry 90 seconds (90000 ms) after it is built.
      try { String secret = UUID.randomUUID().toString().replace("-",""); WechatBridge.diagnosticTarget(this, secret);
        JSONObject payload = new JSONObject(); payload.put("appId", PublicConfig.WECHAT_APP_ID);
        payload.put("state", secret); payload.put("scope", "snsapi_userinfo"); payload.put("expiresAt", System.currentTimeMillis()+90000L);
        // The status text is set before authorize is called, so an immediate result call still
        // overwrites it.
        status.setText("等待微信授权回调…"); WechatBridge.authorize(payload.toString());
      } catch (Exception error) { status.setText("构造联调请求失败"); }
    });

    EditText text = new EditText(this); text.setHint("分享文字（由你自行确认发送）"); text.setText("好友房微信分享联调"); root.addView(text);
    EditText link = new EditText(this); link.setHint("朋友圈分享链接（请填写真实HTTPS网页）");
    root.addView(link);
    // Each iteration's scene is effectively final, so each button's lambda keeps its own value.
    for (String scene : new String[]{"session","timeline"}) {
      Button share = new Button(this); share.setText(scene.equals("session") ? "打开微信好友分享" : "打开微信朋友圈分享"); root.addView(share);
      share.setOnClickListener(v -> {
        try { String id = UUID.randomUUID().toString().replace("-",""); WechatBridge.diagnosticTarget(this, id);
          // Timeline requests go out as a link with the URL field and a fixed title, and session
          // requests as plain text. Both send the scene and the text field.
          JSONObject payload = new JSONObject(); payload.put("requestId", id); payload.put("type", scene.equals("timeline") ? "link" : "text");
          if (scene.equals("timeline")) { payload.put("url", link.getText().toString()); payload.put("title", "好友房联调"); }
          payload.put("scene", scene); payload.put("text", text.getText().toString());
          status.setText("等待微信分享回调；请在微信内自行确认或取消。"); WechatBridge.share(payload.toString());
        } catch (Exception error) { status.setText("构造分享请求失败"); }
      });
    }

    Button back = new Button(this); back.setText("返回游戏"); back.setOnClickListener(v -> finish()); root.addView(back);
    ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
  }
  /**
   * Precedence: a non-null error wins, then cancelled, then success. With none of these set, the
   * fourth message is shown.
   */
  public void result(boolean success, boolean cancelled, String error) { runOnUiThread(() -> status.setText(error != null ? "SDK返回："+error : cancelled ? "已取消。没有创建或绑定游戏账号。" : success ? "微信授权回调成功。授权码未显示、未存储、未换Token，仍需真实服务端完成游戏登录。" : "收到分享成功回执；不代表内容一定已发布，请在微信中确认。")); }
}
