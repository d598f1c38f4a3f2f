/*
 * Chooses the player for a screen; the answer is the same whatever context is passed.
 */
package com.belviza.bagus.lengkap;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Every screen of this app plays through the streaming player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
