package com.ralvezo.itzymusicfree.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager: this app's ad provider is "none" (see Audio564902.isAdEnabled),
 * so no ad is ever loaded or shown.
 */
final class AdManager {
    /** No ad is shown, so the ad's layout is hidden. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        // A null layout is skipped. GONE, unlike INVISIBLE, leaves no empty space where the ad
        // would be.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to resume: there are no ads. */
    static void onRestart() {
    }
}
