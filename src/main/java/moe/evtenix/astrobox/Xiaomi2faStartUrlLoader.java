/*
 * A zero-argument Kotlin function that loads Xiaomi2faActivity's startUrl into its webView,
 * reading both fields at call time.
 */
package moe.evtenix.astrobox;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import android.webkit.WebView;

/**
 * Loads startUrl into the activity's WebView. onCreate calls it only after old cookies are
 * cleared, and it throws if webView is unset.
 */
final class Xiaomi2faStartUrlLoader extends Lambda implements Function0 {
    public final Xiaomi2faActivity activity;

    @Override
    public final Object invoke() {
        // If either field is still null, Kotlin's UninitializedPropertyAccessException names it.
        // webView is checked first, so nothing loads when it is missing.
        WebView webView = this.activity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            // Never reached, because the call above always throws; Java still needs the branch to
            // end.
            throw null;
        }
        String str = this.activity.startUrl;
        if (str != null) {
            webView.loadUrl(str);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("startUrl");
        throw null;
    }

    public Xiaomi2faStartUrlLoader(Xiaomi2faActivity xiaomi2faActivity) {
        super(0);
        this.activity = xiaomi2faActivity;
    }
}
