/*
 * Receives intents that WeChat sends back, passes them to WechatBridge, and closes itself straight
 * away with no transition animation.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * finish runs even if handle throws, for example on a certificate mismatch. Requests coming from
 * WeChat are dropped. Responses go to WechatBridge.response, which moves them to the main thread.
 */
public class WechatCallbackActivity extends Activity implements IWXAPIEventHandler {@Override public void onCreate(Bundle b){super.onCreate(b);dispatch(getIntent());} @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);dispatch(i);} private void dispatch(Intent i){try{WechatBridge.handle(this,i,this);}catch(Exception ignored){}finally{finish();overridePendingTransition(0,0);}} @Override public void onReq(BaseReq r){finish();} @Override public void onResp(BaseResp r){WechatBridge.response(r);finish();}}
