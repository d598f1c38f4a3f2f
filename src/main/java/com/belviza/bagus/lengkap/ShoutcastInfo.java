package com.belviza.bagus.lengkap;

/** A Shoutcast server's status. (Skeleton: the track-info issue writes it.) */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private String songTitle = "";

    static ShoutcastInfo empty() { return EMPTY; }

    String getSongTitle() { return songTitle; }
}
