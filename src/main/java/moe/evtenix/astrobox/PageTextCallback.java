/*
 * Checks page text returned by a WebView script evaluation and, when it holds a success word,
 * tells the Xiaomi2faActivity to check completion for the stored url.
 */
package moe.evtenix.astrobox;

import android.webkit.ValueCallback;

/**
 * Receives the verification page's text, trimmed and lowercased, and asks the activity to check
 * for completion once the page says that the verification passed.
 */
public final class PageTextCallback implements ValueCallback<String> {
    public final Xiaomi2faActivity activity;
    /**
     * The url is passed back unchanged to checkCompletion, so each callback answers for the page
     * it was made for.
     */
    public final String url;

    public PageTextCallback(Xiaomi2faActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(String text) {
        // The page confirms a passed verification with "成功" ("success"), or "success" in English.
        if (text != null && (text.contains("成功") || text.contains("success"))) {
            activity.checkCompletion(url, true);
        }
    }
}
