package com.belviza.bagus.lengkap;

/** (Skeleton: the audio cache issue writes it.) */
class AudioCacheMap {
    interface DeleteListener { void onFileDeleted(String uri, String path, boolean deleted); }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    void mergeFrom(AudioCacheMap other) { }
    void setProgress(String uri, int progress) { }
    void setStatus(String uri, CacheItem.Status status) { }
    CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    void setDownloaded(String uri, boolean downloaded) { }
    boolean isDownloaded(String uri) { return false; }
    String getPath(String uri) { return ""; }
    String getDirectory() { return ""; }
    String createFilename(String uri) { return ""; }
    void setFilename(String uri, String filename) { }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    boolean contains(String uri) { return false; }
}
