/*
 * Button click handler for a JavaScript dialog that dismisses the dialog and settles its result
 * according to the `kind` set at construction. Kinds 0 and 2 confirm, kind 1 cancels, and any
 * other kind cancels the result as a JsPromptResult. The clicked button index is not consulted.
 */
package moe.evtenix.astrobox;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                this.result.cancel();
                return;
            case 2:
                dialogInterface.dismiss();
                this.result.confirm();
                return;
            // A kind outside 0–2 must be built with a JsPromptResult, or this cast throws
            // ClassCastException.
            default:
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialogInterface.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
