package app.inappbrowser;

import android.webkit.ValueCallback;

import L2.a_2;

public final class ScriptResultCallback implements ValueCallback {
    public final a_2 callback;

    public ScriptResultCallback(a_2 resultCallback) {
        this.callback = resultCallback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        // Both a missing value and the literal "null" result are passed on as an empty string.
        if (str == null || str.equals("null")) {
            str = "";
        }
        this.callback.i(str);
    }
}
