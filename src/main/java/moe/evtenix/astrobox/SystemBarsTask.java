/*
 * Runnable that applies one of two settings to a MainActivity, using the boolean it was built
 * with. Mode 0 turns the activity's back-press callback on or off. Any other mode switches the
 * status bar icons between light-background and dark-background styles.
 */
package moe.evtenix.astrobox;

import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

public final class SystemBarsTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                // backCallback must be set before mode 0 runs; if it is null, the task throws
                // instead of skipping.
                OnBackPressedCallback callback = mainActivity.backCallback;
                if (callback != null) {
                    callback.setEnabled(this.enabled);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                Window window = mainActivity2.getWindow();
                // The compat controller picks the implementation for the API level itself.
                new WindowInsetsControllerCompat(window, mainActivity2.getWindow().getDecorView()).setAppearanceLightStatusBars(this.enabled);
                return;
            }
        }
    }

    public SystemBarsTask(MainActivity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }
}
