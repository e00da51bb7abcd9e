package moe.evtenix.astrobox;

import M.u0;
import M.v0;
import M.w0_2;
import M.x0_2;

import android.os.Build;
import android.view.Window;

import c.t_2;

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
                t_2 t_22 = mainActivity.backCallback;
                if (t_22 != null) {
                    t_22.e(z3);
                    return;
                } else {
                    X2.h_2.g("callback");
                    throw null;
                }
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                boolean z4 = this.enabled;
                LinkedHashSet set2 = MainActivity.allowedExtensions;
                Window window = mainActivity2.getWindow();
                z2 = z4;
                t1.f fVar = new t1.f(mainActivity2.getWindow().getDecorView());
                // Controller chosen by API level: one for 35 and up, one for 30–34, one for 26–29,
                // and one for anything older.
                int i2 = Build.VERSION.SDK_INT;
                (i2 >= 35 ? new x0_2(window, fVar) : i2 >= 30 ? new w0_2(window, fVar) : i2 >= 26 ? new v0(window, fVar) : new u0(window, fVar)).w(z2);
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
