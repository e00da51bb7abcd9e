/*
 * Reports WebView page events to the owning InAppBrowser, sending each finished load as
 * "load-finished" and checking each navigation request against the browser's intercept prefixes. A
 * matching URL is reported as "intercepted" and cancelled by returning true, and the browser is
 * also closed when interceptEnabled is set. A non-empty URL that matches no prefix is reported as
 * "navigated" and left for the WebView to load.
 */
package app.inappbrowser;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

public final class BrowserWebViewClient extends WebViewClient {
    public final InAppBrowser browser;

    public BrowserWebViewClient(InAppBrowser browser) {
        this.browser = browser;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // A null URL is sent as an empty string, so the event's url field is always a string.
        if (url == null) {
            url = "";
        }
        InAppBrowser inAppBrowser = this.browser;
        inAppBrowser.sendEvent("load-finished", url);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String str = null;
        if (!(webResourceRequest == null || (url = webResourceRequest.getUrl()) == null)) {
            str = url.toString();
        }
        if (str == null) {
            str = "";
        }
        // An empty URL skips both the prefix check and the "navigated" event, then falls through
        // to return false.
        if (str.length() > 0) {
            InAppBrowser inAppBrowser = this.browser;
            List list = inAppBrowser.interceptPrefixes;
            if (list == null || !list.isEmpty()) {
                // Block navigation to URLs starting with one of the configured prefixes.
                for (String prefix : (List<String>) list) {
                    if (!(prefix.length() <= 0 || !str.startsWith(prefix))) {
                        inAppBrowser.sendEvent("intercepted", str);
                        if (inAppBrowser.interceptEnabled) {
                            // The action-1 task reschedules the action-0 teardown on the UI
                            // thread; when closing is disabled, returning true still cancels the
                            // load.
                            inAppBrowser.activity.runOnUiThread(new BrowserCloseTask(inAppBrowser, 1));
                        }
                        return true;
                    }
                }
            }
        }
        if (str.length() > 0) {
            InAppBrowser inAppBrowser2 = this.browser;
            inAppBrowser2.sendEvent("navigated", str);
        }
        // Returning false lets the WebView load the URL itself.
        return false;
    }
}
