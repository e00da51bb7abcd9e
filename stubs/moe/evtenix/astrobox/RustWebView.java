// Stand-in for the native core's WebView class: a WebView that the core creates with its id.
// Every script run in it is logged under the tag "RustWebView", as the page would receive it.
package moe.evtenix.astrobox;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class RustWebView extends WebView {
    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
    }

    public final String getWebViewId() {
        return webViewId;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        Log.i("RustWebView", script);
        super.evaluateJavascript(script, resultCallback);
    }
}
