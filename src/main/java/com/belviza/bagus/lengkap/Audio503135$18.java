package com.belviza.bagus.lengkap;

final class Audio503135$18 implements Runnable {
    final Audio503135 audio;
    final AudioItem val$item;
    
    Audio503135$18(final Audio503135 audio503135, final AudioItem item) {
        this.audio = audio503135;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
    	// This is the same dialog sequence as the album callback. The album fields are cleared, so
    	// values from an earlier track are not shown.
    	audio.removeDialog(3);
    	audio.infoTask = null;
    	audio.pendingInfoItem = null;
        audio.trackInfoTitle = this.val$item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbumSummary = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.val$item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
