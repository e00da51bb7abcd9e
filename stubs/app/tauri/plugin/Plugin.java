// Stand-in for the Tauri host's plugin base class: it holds the activity, and the host hands
// each plugin the WebView through load once the WebView exists.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

public abstract class Plugin {
    public final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {
    }
}
