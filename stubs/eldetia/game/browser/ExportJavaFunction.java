/*
 * Stand-in for the game engine's Java-to-JS bridge, whose engine and native library can't be had
 * here. It keeps the context the launcher hands the engine, and logs to logcat what the engine
 * would pass on to the game's JS: replies (CallBackToJS) and the entry URL it would load.
 */
package eldetia.game.browser;

import android.content.Context;
import android.util.Log;

public class ExportJavaFunction {
    public static final String TAG = "ExportJavaFunction";
    private static final ExportJavaFunction instance = new ExportJavaFunction();
    public final Engine m_pEngine = new Engine();

    public static ExportJavaFunction GetInstance() {
        return instance;
    }

    public static void CallBackToJS(Class<?> owner, String method, String value) {
        Log.i(TAG, owner.getName() + "." + method + " " + value);
    }

    public static class Engine {
        public Context mCtx;

        public void loadUrl(String url) {
            Log.i(TAG, "loadUrl " + url);
        }
    }
}
