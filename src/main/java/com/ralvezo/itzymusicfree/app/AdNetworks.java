package com.ralvezo.itzymusicfree.app;

import android.app.Activity;

/**
 * Stand-in for the ad networks: this app's ad provider is "none" (see Audio564902.isAdEnabled),
 * so there is no ad network and no ad SDK.
 */
final class AdNetworks {
    /** The name of the default ad network; null, as this app has none. */
    static String getDefault(Activity activity) {
        // Callers must handle null, since no network name exists.
        return null;
    }
}
