package com.melrovia.nativebridge;

import android.app.Activity;
import android.os.Bundle;

import eldetia.game.browser.ExportJavaFunction;

/**
 * The launcher. Sets the bridges going, hands the engine this context and boots the signed release;
 * the engine loads the entry URL once the boot has verified it.
 */
public final class MainActivity extends Activity {
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Storage first: the network policy reads its debug LAN host.
    NativeStorageBridge.attach(this);
    NativeNetworkPolicy.install();
    NativeDeviceBridge.attach(this);
    WechatBridge.attach(this);
    ExportJavaFunction.Engine engine = ExportJavaFunction.GetInstance().m_pEngine;
    engine.mCtx = this;
    NativeBootstrap.start(this, engine::loadUrl);
  }

  @Override protected void onDestroy() {
    NativeBootstrap.stop();
    super.onDestroy();
  }
}
