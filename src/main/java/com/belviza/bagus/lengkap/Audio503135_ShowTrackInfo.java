/*
 * Shows the track info dialog for a captured item with only its title and description, leaving the
 * album, artist, summary and stream fields empty; as a Runnable it can be posted to the screen's
 * thread or run directly, as the artist callback does.
 */
package com.belviza.bagus.lengkap;

final class Audio503135_ShowTrackInfo implements Runnable {
    final Audio503135 audio;
    final AudioItem item;
    
    Audio503135_ShowTrackInfo(final Audio503135 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	// This is the same dialog sequence as the album callback. The album fields are cleared, so
    	// values from an earlier track are not shown.
    	audio.removeDialog(3);
    	audio.infoTask = null;
    	audio.pendingInfoItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbumSummary = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
