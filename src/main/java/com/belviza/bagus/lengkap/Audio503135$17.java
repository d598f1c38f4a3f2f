package com.belviza.bagus.lengkap;

final class Audio503135$17 implements AlbumCallback {
    final Audio503135 audio;
    final AudioItem val$item;
    
    Audio503135$17(final Audio503135 audio503135, final AudioItem item) {
        this.audio = audio503135;
        this.val$item = item;
    }
    
    @Override
    public final void onAlbumLoaded(final AlbumResponse albumResponse) {
    	audio.removeDialog(3);
    	Audio503135.access$4900(audio);
        audio.trackInfoTitle = this.val$item.title;
        // A null response still opens the track dialog. The album fields are set to empty strings
        // so values from an earlier track are not shown.
        if (albumResponse != null) {
            audio.trackInfoAlbumTitle = albumResponse.title;
            audio.trackInfoAlbumArtist = albumResponse.artist;
            audio.trackInfoAlbumSummary = albumResponse.summary;
        }
        else {
        	audio.trackInfoAlbumTitle = "";
        	audio.trackInfoAlbumArtist = "";
        	audio.trackInfoAlbumSummary = "";
        }
        audio.trackInfoNotes = "";
        audio.trackInfoDescription = this.val$item.description;
        Audio503135.access$4700(audio);
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        audio.showingTrackInfo = true;
        Audio503135.access$5200(audio);
        audio.showDialog(2);
    }
}
