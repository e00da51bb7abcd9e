/*
 * Cancel handler for a JavaScript dialog that dismisses the dialog and cancels its pending result,
 * so the page is not left waiting. The `kind` chosen at construction only decides whether the
 * result is first cast to JsPromptResult.
 */
package moe.evtenix.astrobox;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            // Any kind other than 0 or 1 expects a JsPromptResult; passing a plain JsResult here
            // throws ClassCastException on cancel.
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
