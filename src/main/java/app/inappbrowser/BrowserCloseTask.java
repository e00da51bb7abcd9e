/*
 * Closes an InAppBrowser. Action 0 does the teardown at once, and any other action posts an
 * action-0 task to the activity's UI thread. The teardown reports "closed" at most once through
 * the shared closed flag, which DialogDismissListener also checks, then destroys the WebView and
 * dismisses the dialog.
 */
package app.inappbrowser;

import android.app.Dialog;
import android.webkit.WebView;

public final class BrowserCloseTask implements Runnable {
    /**
     * 0 tears down immediately; every other value only reschedules a 0 task on the UI thread.
     */
    public final int action;
    public final InAppBrowser browser;

    public BrowserCloseTask(InAppBrowser browser, int action) {
        this.action = action;
        this.browser = browser;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Tear down the browser: report closing once, destroy the WebView and dismiss the dialog.
                InAppBrowser inAppBrowser = this.browser;
                if (!inAppBrowser.closed) {
                    inAppBrowser.closed = true;
                    inAppBrowser.sendEvent("closed", "");
                }
                WebView webView = inAppBrowser.webView;
                if (webView != null) {
                    webView.destroy();
                }
                inAppBrowser.webView = null;
                Dialog dialog = inAppBrowser.dialog;
                if (dialog != null) {
                    // Clearing the listener first keeps the dismissal below from calling
                    // DialogDismissListener, so a teardown never re-enters the close reporting.
                    dialog.setOnDismissListener(null);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                inAppBrowser.dialog = null;
                return;
            default:
                // Schedule the teardown on the UI thread.
                InAppBrowser inAppBrowser2 = this.browser;
                inAppBrowser2.activity.runOnUiThread(new BrowserCloseTask(inAppBrowser2, 0));
                return;
        }
    }
}
