/*
 * Declares the single hook through which an album lookup delivers its answer.
 */
package com.belviza.bagus.lengkap;

interface AlbumCallback {
    void onAlbumLoaded(AlbumResponse response);
}
