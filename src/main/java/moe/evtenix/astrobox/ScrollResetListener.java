/*
 * Listener that undoes any scroll of the view it watches; when scrollTo moves the view, the
 * resulting callback reports 0,0 and stops at the early return.
 */
package moe.evtenix.astrobox;

import android.view.View;

public final class ScrollResetListener implements View.OnScrollChangeListener {
    // Keeps the view pinned at its origin.
    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollX == 0 && scrollY == 0) {
            return;
        }
        view.scrollTo(0, 0);
    }
}
