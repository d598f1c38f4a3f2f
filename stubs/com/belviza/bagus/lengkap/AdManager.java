package com.belviza.bagus.lengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. With no ad network configured (AdConfig.get answers null) it shows
 * no banner and has nothing to reset.
 */
final class AdManager {
    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout layout) {
    }

    static void reset() {
    }
}
