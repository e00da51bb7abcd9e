// Stand-in for the app's native core. onActivityCreate does what the core does for WryActivity:
// it makes a RustWebView, shows it as the content view, has the plugin manager create the plugins,
// hands the view to setWebView and has the plugins load with it. Every other call only logs.
package moe.evtenix.astrobox;

import android.content.Intent;
import android.util.Log;

import app.tauri.plugin.PluginManager;

public final class Rust {
    private static final String TAG = "Rust";

    public static void onActivityCreate(WryActivity activity) {
        Log.i(TAG, "onActivityCreate " + activity.getId());
        RustWebView view = new RustWebView(activity, "main");
        view.getSettings().setJavaScriptEnabled(true);
        activity.setContentView(view);
        PluginManager manager = new PluginManager(activity);
        activity.setWebView(view);
        manager.load(view);
    }

    public static void onActivityDestroy(WryActivity activity) {
        Log.i(TAG, "onActivityDestroy " + activity.getId());
    }

    public static void onWebviewDestroy(WryActivity activity, String webViewId) {
        Log.i(TAG, "onWebviewDestroy " + webViewId);
    }

    public static void onActivityLowMemory() {
        Log.i(TAG, "onActivityLowMemory");
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public static void onActivitySaveInstanceState() {
        Log.i(TAG, "onActivitySaveInstanceState");
    }

    public static void onWindowFocusChanged(WryActivity activity, boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged " + hasFocus);
    }

    public static void create() {
        Log.i(TAG, "create");
    }

    public static void wryCreate() {
        Log.i(TAG, "wryCreate");
    }

    public static void start() {
        Log.i(TAG, "start");
    }

    public static void resume() {
        Log.i(TAG, "resume");
    }

    public static void pause() {
        Log.i(TAG, "pause");
    }

    public static void stop() {
        Log.i(TAG, "stop");
    }
}
