/*
 * Adapts a WebView ValueCallback to a Kotlin function of String, normalizing the value before
 * passing it on.
 */
package app.inappbrowser;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class ScriptResultCallback implements ValueCallback {
    public final Function1<String, ?> callback;

    public ScriptResultCallback(Function1<String, ?> resultCallback) {
        this.callback = resultCallback;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        // A null value and the literal text "null" both become the empty string, so the callback
        // never receives null.
        if (str == null || str.equals("null")) {
            str = "";
        }
        this.callback.invoke(str);
    }
}
