package moe.evtenix.astrobox;

import android.webkit.WebView;

/**
 * Loads startUrl into the activity's WebView. onCreate calls it only after old cookies are
 * cleared, and it throws if webView is unset.
 */
final class Xiaomi2faActivity$onCreate$2 extends X2.i implements W2.a_2 {
    public final Xiaomi2faActivity activity;

    @Override
    public final Object a() {
        WebView webView = this.activity.webView;
        if (webView == null) {
            X2.h_2.g("webView");
            throw null;
        }
        String str = this.activity.startUrl;
        if (str != null) {
            webView.loadUrl(str);
            return K2.h_2.a;
        }
        X2.h_2.g("startUrl");
        throw null;
    }

    public Xiaomi2faActivity$onCreate$2(Xiaomi2faActivity xiaomi2faActivity) {
        super(0);
        this.activity = xiaomi2faActivity;
    }
}
