/*
 * On success the response's content is not read: the same dialog steps as
 * Audio503135_ShowTrackInfo run for the captured item, showing only its title and description. On
 * failure nothing is shown here; at most the message is stored.
 */
package com.belviza.bagus.lengkap;

/**
 * Forwards the artist lookup result for the item captured when the callback was created.
 */
final class Audio503135_ArtistCallback implements ArtistLookup.Callback {
    final Audio503135 audio;
    final AudioItem item;
    
    Audio503135_ArtistCallback(final Audio503135 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onArtistLoaded(final ArtistResponse artistResponse) {
    	// run() is called directly, so the dialog code executes on whatever thread delivers this
    	// callback.
    	new Audio503135_ShowTrackInfo(audio, this.item).run();
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message; any other code leaves trackInfoError unchanged.
        switch (code) {
            case -3:
            case -1: {
                audio.trackInfoError = message;
            }
        }
    }
}
