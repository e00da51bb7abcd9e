package moe.evtenix.astrobox;

import android.view.View;

import java.util.LinkedHashSet;

public final class ScrollResetListener implements View.OnScrollChangeListener {
    // Keeps the view pinned at its origin.
    @Override
    public final void onScrollChange(View view, int i, int i2, int i4, int i5) {
        LinkedHashSet set = MainActivity.allowedExtensions;
        // Returning here lets the scrollTo(0, 0) below, which fires this listener again, stop
        // after one reset.
        if (i == 0 && i2 == 0) {
            return;
        }
        view.scrollTo(0, 0);
    }
}
