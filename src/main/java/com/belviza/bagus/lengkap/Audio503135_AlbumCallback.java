/*
 * Turns an album lookup's answer into the track info dialog for the captured item: it drops dialog
 * 3, clears infoTask and pendingInfoItem, fills the screen's trackInfo fields from the answer and
 * the item, then shows dialog 2.
 */
package com.belviza.bagus.lengkap;

final class Audio503135_AlbumCallback implements AlbumCallback {
    final Audio503135 audio;
    final AudioItem item;
    
    Audio503135_AlbumCallback(final Audio503135 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onAlbumLoaded(final AlbumResponse albumResponse) {
    	audio.removeDialog(3);
    	audio.infoTask = null;
        audio.trackInfoTitle = this.item.title;
        // A null response still opens the track dialog. The album fields are set to empty strings
        // so values from an earlier track are not shown.
        if (albumResponse != null) {
            audio.trackInfoAlbum = albumResponse.title;
            audio.trackInfoArtist = albumResponse.artist;
            audio.trackInfoAlbumSummary = albumResponse.summary;
        }
        else {
        	audio.trackInfoAlbum = "";
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbumSummary = "";
        }
        // Emptied on both branches, so no stream text from an earlier track is kept.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // Resets the scroll so the new dialog opens at its top.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
    }
}
