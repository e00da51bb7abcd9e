/*
 * Reports "closed" when the dialog is dismissed by any path other than BrowserCloseTask, which
 * clears this listener before dismissing; the shared closed flag keeps the event from being sent
 * twice.
 */
package app.inappbrowser;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final InAppBrowser browser;

    public DialogDismissListener(InAppBrowser browser) {
        this.browser = browser;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        InAppBrowser inAppBrowser = this.browser;
        if (inAppBrowser.closed) {
            return;
        }
        inAppBrowser.closed = true;
        inAppBrowser.sendEvent("closed", "");
    }
}
