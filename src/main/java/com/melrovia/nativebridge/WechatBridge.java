/*
 * Links a game's script layer to the WeChat OpenSDK for login and sharing, and sends each result
 * back to a script callback or to a debug diagnostics screen. authorize and share run on the main
 * thread, check their JSON input, and fill a single pending slot (method, id, transaction) before
 * sending the request. Only one request can be pending at a time. The slot is ended by a timeout
 * set through schedule, a matching response, or a send failure. clear empties it, and reply then
 * delivers the result. attach must supply the host activity first, and handle passes returning
 * WeChat intents to the SDK, which leads to response.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;

import eldetia.game.browser.ExportJavaFunction;

import org.json.JSONObject;

/**
 * The pending fields and expiry are changed inside main-handler posts, so authorize, share,
 * response and timeouts do not interleave. pendingState holds the auth state or the share
 * requestId. expiry is kept so that clear can cancel the timeout.
 */
public final class WechatBridge { private static final String APP=PublicConfig.WECHAT_APP_ID, CERT=PublicConfig.EXPECTED_CERT_MD5; private static WeakReference<Activity> host=new WeakReference<>(null); private static WeakReference<NativeSdkDiagnostics> diagnostic=new WeakReference<>(null); private static String diagnosticState; private static IWXAPI api; private static final Handler main=new Handler(Looper.getMainLooper()); private static String pendingMethod,pendingState,pendingTransaction; private static Runnable expiry;
 /**
  * Sends the result whose id equals state to a diagnostics screen instead of the script. It
  * refuses while a request is pending, while another diagnostic is waiting, or when the app is not
  * debuggable. reply clears diagnosticState once that result arrives.
  */
 public static void diagnosticTarget(NativeSdkDiagnostics out,String state) {if(pendingMethod!=null||diagnosticState!=null)throw new IllegalStateException("SDK_BUSY"); if((out.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)==0)throw new SecurityException("DEBUG_ONLY"); diagnostic=new WeakReference<>(out); diagnosticState=state;}
 /**
  * The host is held weakly. Requests made after the activity is gone fail with NO_ACTIVITY or
  * SDK_BUSY instead of keeping it alive.
  */
 public static void attach(Activity a){host=new WeakReference<>(a);WindowManager.LayoutParams p=a.getWindow().getAttributes();p.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;a.getWindow().setAttributes(p);}
 /**
  * The certificate is checked on every call, even after the API is cached. The first call that
  * passes creates and registers the API with the application context, and later calls reuse it. A
  * mismatch throws, and callers report it as an error.
  */
 private static IWXAPI sdk(Activity a){if(!matchesCertificate(a))throw new IllegalStateException("SDK_SIGNING_MISMATCH");if(api==null){api=WXAPIFactory.createWXAPI(a.getApplicationContext(),APP,true);api.registerApp(APP);}return api;}
 // Accepts only a single signing certificate whose MD5 fingerprint matches the expected one.
 private static boolean matchesCertificate(Activity a){try{Signature[] certs=a.getPackageManager().getPackageInfo(a.getPackageName(),PackageManager.GET_SIGNATURES).signatures;return certs!=null&&certs.length==1&&TrustCrypto.hex(MessageDigest.getInstance("MD5").digest(certs[0].toByteArray())).equals(CERT);}catch(Exception ignored){return false;}}
 /**
  * state is read first so that later errors can be reported against it; if it is missing, the
  * error goes out under "". Errors before becamePending reply directly and leave any other pending
  * request alone. Errors after it go through completeError, which also cancels the timeout.
  * Example: expiresAt five minutes ahead gives remaining 300000, which is in range, and the
  * timeout is min(300000, 90000) = 90000 ms.
  */
 public static void authorize(String json){main.post(()->{String state="";boolean becamePending=false;try{JSONObject o=new JSONObject(json);state=o.getString("state");Activity a=host.get();if(a==null||a.isFinishing())throw new Exception("NO_ACTIVITY");if(!o.getString("appId").equals(APP)||!state.matches("[a-zA-Z0-9_-]{16,128}")||!o.getString("scope").equals("snsapi_userinfo"))throw new Exception("INVALID_REQUEST");long remaining=o.getLong("expiresAt")-System.currentTimeMillis();if(remaining<1||remaining>600_000)throw new Exception("AUTH_EXPIRED");if(pendingMethod!=null)throw new Exception("SDK_BUSY");IWXAPI w=sdk(a);if(!w.isWXAppInstalled())throw new Exception("WECHAT_NOT_INSTALLED");pendingMethod="authorize";pendingState=state;pendingTransaction=null;becamePending=true;SendAuth.Req r=new SendAuth.Req();r.scope="snsapi_userinfo";r.state=state;schedule(Math.min(remaining,90_000));if(!w.sendReq(r)){completeError("SDK_SEND_FAILED");return;}a.overridePendingTransition(0,0);}catch(Exception e){if(becamePending)completeError(e.getMessage());else reply("authorize",state,null,false,e.getMessage());}});}
 /**
  * A missing activity, a malformed id and a busy slot are all reported as SDK_BUSY. The
  * 2048-character text limit applies to both types. Links must be https with a host and no user
  * info, and need a non-blank title of at most 128 characters. A random transaction id lets
  * response match the reply to this request.
  */
 public static void share(String json){main.post(()->{String id="";boolean becamePending=false;try{JSONObject o=new JSONObject(json);id=o.getString("requestId");Activity a=host.get();if(a==null||!id.matches("[a-zA-Z0-9_-]{8,128}")||pendingMethod!=null)throw new Exception("SDK_BUSY");IWXAPI w=sdk(a);if(!w.isWXAppInstalled())throw new Exception("WECHAT_NOT_INSTALLED");String type=o.getString("type"),scene=o.getString("scene");if(!scene.equals("session")&&!scene.equals("timeline"))throw new Exception("INVALID_SCENE");WXMediaMessage m=new WXMediaMessage();String text=o.optString("text","");if(text.length()>2048)throw new Exception("TEXT_TOO_LONG");if(type.equals("text")){WXTextObject t=new WXTextObject();t.text=text;if(text.trim().isEmpty())throw new Exception("TEXT_EMPTY");m.mediaObject=t;m.description=text;}else if(type.equals("link")){String url=o.getString("url");URI uri=new URI(url);if(url.length()>2048||!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null)throw new Exception("INVALID_SHARE_URL");WXWebpageObject l=new WXWebpageObject();l.webpageUrl=url;m.mediaObject=l;m.title=o.optString("title","");if(m.title.length()>128||m.title.trim().isEmpty())throw new Exception("INVALID_TITLE");m.description=text;}else throw new Exception("SHARE_TYPE_UNSUPPORTED");SendMessageToWX.Req r=new SendMessageToWX.Req();r.transaction="melrovia-share-"+UUID.randomUUID();r.message=m;r.scene=scene.equals("timeline")?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;pendingMethod="share";pendingState=id;pendingTransaction=r.transaction;becamePending=true;schedule(90_000);if(!w.sendReq(r)){completeError("SDK_SEND_FAILED");return;}}catch(Exception e){if(becamePending)completeError(e.getMessage());else reply("share",id,null,false,e.getMessage());}});}
 /**
  * schedule replaces expiry without cancelling a previous timer. It is only reached when the slot
  * was empty, and clear has already removed any earlier timer. handle runs the certificate check
  * and may throw.
  */
 private static void schedule(long ms){expiry=()->completeError("SDK_TIMEOUT");main.postDelayed(expiry,ms);} public static void handle(Activity a,Intent i,IWXAPIEventHandler h){sdk(a).handleIntent(i,h);}
 /**
  * Responses are ignored when nothing is pending, or when the method, state or transaction does
  * not match, so a stale callback cannot end the current request. The values are copied before
  * clear because clear sets them to null. For auth, ERR_OK with a non-empty code succeeds, a user
  * cancel reports cancelled, and any other code becomes AUTH_REJECTED.
  */
 public static void response(BaseResp base){main.post(()->{String m=pendingMethod;if(m==null)return;if(base instanceof SendAuth.Resp){SendAuth.Resp r=(SendAuth.Resp)base;if(!m.equals("authorize")||!pendingState.equals(r.state))return;if(r.errCode==BaseResp.ErrCode.ERR_OK&&r.code!=null&&!r.code.isEmpty()){String s=pendingState,code=r.code;clear();reply("authorize",s,code,false,null);}else if(r.errCode==BaseResp.ErrCode.ERR_USER_CANCEL){String s=pendingState;clear();reply("authorize",s,null,true,null);}else completeError("AUTH_REJECTED");}else if(base instanceof SendMessageToWX.Resp&&m.equals("share")&&pendingTransaction.equals(base.transaction)){boolean c=base.errCode==BaseResp.ErrCode.ERR_USER_CANCEL,ok=base.errCode==BaseResp.ErrCode.ERR_OK;String s=pendingState;clear();reply("share",s,null,c,ok||c?null:"SHARE_REJECTED");}});
 }
 /**
  * completeError does nothing once the slot is empty, so a timeout firing after a response has no
  * effect. reply uses the key requestId for share and state for authorize. accepted is true only
  * when there is no error and no cancel. Messages that do not match [A-Z_]+, such as a JSON parse
  * message, become NATIVE_ERROR.
  */
 private static void completeError(String error){String m=pendingMethod;if(m==null)return;String s=pendingState;clear();reply(m,s,null,false,error);} private static void clear(){if(expiry!=null)main.removeCallbacks(expiry);expiry=null;pendingMethod=pendingState=pendingTransaction=null;} private static void reply(String method,String id,String code,boolean cancel,String error){NativeSdkDiagnostics target=diagnostic.get();if(id!=null&&id.equals(diagnosticState)){diagnosticState=null;if(target!=null&&!target.isDestroyed())target.result(code!=null,cancel,error);}else{try{JSONObject r=new JSONObject();r.put(method.equals("share")?"requestId":"state",id);if(code!=null)r.put("code",code);r.put("cancelled",cancel);if(method.equals("share"))r.put("accepted",error==null&&!cancel);if(error!=null)r.put("error",error.matches("[A-Z_]+")?error:"NATIVE_ERROR");ExportJavaFunction.CallBackToJS(WechatBridge.class,method,r.toString());}catch(Exception ignored){}}}}
