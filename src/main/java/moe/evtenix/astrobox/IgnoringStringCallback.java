/*
 * Casts each received value to String and discards it, so the result is ignored.
 */
package moe.evtenix.astrobox;

import android.webkit.ValueCallback;

public final class IgnoringStringCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
    }
}
