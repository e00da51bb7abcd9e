/*
 * Keeps one process-wide DeviceCache, built on the first getInstance call and returned by later
 * calls while the public field is left unchanged.
 */
package app.widget;

import device.DeviceCache;

import android.content.Context;

/**
 * Lazily creates and holds a single {@link DeviceCache} bound to the application context.
 */
public final class ContextHolder {
    public static final ContextHolder INSTANCE = new ContextHolder();

    public DeviceCache instance = null;

    public static DeviceCache getInstance(Context context) {
        ContextHolder holder = INSTANCE;
        // Locking the shared holder makes the null check and the creation one step, so concurrent
        // first calls build a single cache.
        synchronized (holder) {
            if (holder.instance == null) {
                holder.instance = new DeviceCache(
                        context.getApplicationContext() != null
                                ? context.getApplicationContext()
                                : context,
                        false
                );
            }
            return holder.instance;
        }
    }
}
