/*
 * Holds the counters and song title read from one Shoutcast status page body. parse builds a fresh
 * instance when the body yields six integers and a title, and returns the shared EMPTY instance
 * whenever it does not, so callers never see an exception or null.
 */
package com.belviza.bagus.lengkap;

/** A Shoutcast server's status, as its status page 7.html gives it. */
class ShoutcastInfo {
    /**
     * Every caller of empty() and every failed parse get this same object, with zero counters and
     * an empty title, so writing its package-private fields would change it for all of them.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no status". */
    static ShoutcastInfo empty() { return EMPTY; }

    String getSongTitle() { return songTitle; }

    /**
     * Reads the status page's body, one line wrapped in HTML tags: current listeners, stream
     * status, peak listeners, max listeners, unique listeners, bitrate, song title (which may hold
     * commas). A body that is not such a line gives empty().
     */
    static ShoutcastInfo parse(String body) {
        // Strips every tag, then splits into at most seven parts so commas in the title stay in
        // the last one; e.g. "<body>3,1,5,10,2,128,A, B</body>" gives bitrate 128 and title "A,
        // B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return EMPTY;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
