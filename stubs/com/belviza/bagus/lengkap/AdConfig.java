package com.belviza.bagus.lengkap;

import android.app.Activity;

/**
 * Stand-in for the ad service's configuration. No ad network is configured for this app, so
 * there is never a configuration and no banner shows.
 */
final class AdConfig {
    private AdConfig() {
    }

    static Object get(Activity activity) {
        return null;
    }
}
