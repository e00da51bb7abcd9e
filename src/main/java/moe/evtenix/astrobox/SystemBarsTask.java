package moe.evtenix.astrobox;

import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashSet;

/**
 * mode 0 turns the back callback on or off through enabled. Any other mode passes enabled to a
 * window controller picked by SDK level.
 */
public final class SystemBarsTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean enabled;

    @Override
    public final void run() {
        boolean z2;
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                boolean z3 = this.enabled;
                LinkedHashSet set = MainActivity.allowedExtensions;
                // backCallback must be set before this runs; otherwise this throws.
                OnBackPressedCallback callback = mainActivity.backCallback;
                if (callback != null) {
                    callback.setEnabled(z3);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                boolean z4 = this.enabled;
                LinkedHashSet set2 = MainActivity.allowedExtensions;
                Window window = mainActivity2.getWindow();
                z2 = z4;
                // The compat controller picks the implementation for the API level itself.
                new WindowInsetsControllerCompat(window, mainActivity2.getWindow().getDecorView()).setAppearanceLightStatusBars(z2);
                return;
            }
        }
    }

    public SystemBarsTask(MainActivity mainActivity, boolean z2, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.enabled = z2;
    }
}
