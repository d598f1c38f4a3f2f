/*
 * Defines only the nested callback; success and failure arrive through separate methods.
 */
package com.belviza.bagus.lengkap;

/** An artist lookup's answer goes to its Callback. */
interface ArtistLookup {
    interface Callback {
        void onArtistLoaded(ArtistResponse response);

        void onError(String message, int code);
    }
}
