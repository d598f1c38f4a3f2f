/*
 * Holds the title, artist and summary that the album callback copies into the screen's track info.
 */
package com.belviza.bagus.lengkap;

/** An album lookup's answer. */
class AlbumResponse {
    String title;
    String artist;
    String summary;
}
