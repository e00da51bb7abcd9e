/*
 * Holds one in-app browser: its settings, its live WebView and dialog, and the channel it reports
 * events through. loadUrl builds a full-window dialog with a header row (a close button and the
 * title) above a WebView, attaches BrowserWebViewClient and DialogDismissListener, shows the
 * dialog and starts the load. Every event goes through sendEvent as an object of id, kind and url.
 * The closed flag is shared with BrowserCloseTask and DialogDismissListener so that "closed" is
 * sent at most once. webView and dialog are set by loadUrl and cleared by the teardown.
 */
package app.inappbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.tauri.plugin.Channel;
import app.tauri.plugin.JSObject;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class InAppBrowser {
    public final Activity activity;
    public final Channel channel;
    /**
     * Set by whichever of the teardown or the dismiss listener runs first; it guards the single
     * "closed" event.
     */
    public boolean closed;
    public Dialog dialog;
    public final int id;
    /**
     * URL prefixes whose navigations BrowserWebViewClient cancels; the constructor rejects null.
     */
    public final List interceptPrefixes;
    /**
     * When true, an intercepted navigation also closes the browser; the navigation is cancelled
     * either way.
     */
    public final boolean interceptEnabled;
    /**
     * When false, loadUrl switches the WebView to LOAD_NO_CACHE.
     */
    public final boolean useCache;
    /**
     * A null or empty value keeps the WebView's default user agent.
     */
    public final String userAgent;
    public final String title;
    public WebView webView;

    public InAppBrowser(Activity activity, int id, List interceptPrefixes, boolean interceptEnabled, boolean useCache, String userAgent, String title, Channel channel) {
        // Each checked argument throws if null; id, the two flags, userAgent and title are not
        // checked.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(interceptPrefixes, "interceptPrefixes");
        Intrinsics.checkNotNullParameter(channel, "onEvent");
        this.activity = activity;
        this.id = id;
        this.interceptPrefixes = interceptPrefixes;
        this.interceptEnabled = interceptEnabled;
        this.useCache = useCache;
        this.userAgent = userAgent;
        this.title = title;
        this.channel = channel;
    }

    public final void loadUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // WebView must be created and used on the UI thread, so loadUrl has to be called there.
        WebView webView2 = new WebView(this.activity);
        this.webView = webView2;
        webView2.getSettings().setJavaScriptEnabled(true);
        webView2.getSettings().setDomStorageEnabled(true);
        String str2 = this.userAgent;
        if (!(str2 == null || str2.length() == 0)) {
            webView2.getSettings().setUserAgentString(str2);
        }
        // CookieManager is process-wide, so accepting cookies here applies to every WebView in the
        // app; third-party cookies are enabled for this WebView only.
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        instance.setAcceptThirdPartyCookies(webView2, true);
        if (!this.useCache) {
            webView2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        webView2.setWebViewClient(new BrowserWebViewClient(this));
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);
        LinearLayout linearLayout2 = new LinearLayout(this.activity);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout2.setPadding(24, 24, 24, 24);
        Button button = new Button(this.activity);
        button.setText("\u00d7");
        // The close button runs the teardown directly instead of posting it, since click callbacks
        // already run on the UI thread.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new BrowserCloseTask(InAppBrowser.this, 0).run();
            }
        });
        linearLayout2.addView(button);
        TextView textView = new TextView(this.activity);
        String str3 = this.title;
        // A null title shows an empty label.
        if (str3 == null) {
            str3 = "";
        }
        textView.setText(str3);
        textView.setPadding(24, 0, 0, 0);
        linearLayout2.addView(textView);
        // The header spans the full width at its natural height.
        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the WebView take all the height left below the header.
        linearLayout.addView(webView2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // A no-action-bar Material Light theme, with MATCH_PARENT content, makes the dialog fill
        // the window.
        Dialog dialog2 = new Dialog(this.activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog2.setContentView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dialog2.setOnDismissListener(new DialogDismissListener(this));
        // The dialog is stored and shown before the load starts, so a teardown set off by an early
        // navigation event finds it.
        this.dialog = dialog2;
        dialog2.show();
        webView2.loadUrl(url);
    }

    /**
     * Example: sendEvent("closed", "") on browser 3 sends {id: 3, kind: "closed", url: ""} to the
     * channel.
     */
    public final void sendEvent(String kind, String url) {
        JSObject jSObject = new JSObject();
        jSObject.put("id", this.id);
        jSObject.put("kind", kind);
        jSObject.put("url", url);
        this.channel.send(jSObject);
    }
}
