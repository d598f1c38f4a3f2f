package com.belviza.bagus.lengkap;

/**
 * Forwards the artist lookup result for the item captured when the callback was created.
 */
final class Audio503135$16 implements ArtistLookup.Callback {
    final Audio503135 audio;
    final AudioItem val$item;
    
    Audio503135$16(final Audio503135 audio503135, final AudioItem item) {
        this.audio = audio503135;
        this.val$item = item;
    }
    
    @Override
    public final void onArtistLoaded(final ArtistResponse artistResponse) {
    	new Audio503135$18(audio, this.val$item).run();
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message; any other code leaves trackInfoError unchanged.
        switch (n) {
            case -3:
            case -1: {
                audio.trackInfoError = s;
            }
        }
    }
}
