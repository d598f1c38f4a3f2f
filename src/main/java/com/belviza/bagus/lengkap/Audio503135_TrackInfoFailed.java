/*
 * Runnable that reports a failed track-info lookup, using the screen as the toast's context.
 */
package com.belviza.bagus.lengkap;

import android.widget.Toast;

final class Audio503135_TrackInfoFailed implements Runnable {
    final Audio503135 audio;
    
    Audio503135_TrackInfoFailed(final Audio503135 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3, then shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
