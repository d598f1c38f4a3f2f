/*
 * Plain holder for one cached track's state, starting empty: no file name, status NONE, not
 * offline, progress zero.
 */
package com.belviza.bagus.lengkap;

/**
 * One track's entry in an AudioCacheMap: the name of its file in the cache directory, whether
 * that file is kept for offline use, its status and its stored playback position (progress).
 */
class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean offline;
    String fileName = "";
    Status status = Status.NONE;
    int progress;

    /**
     * Each call gives a fresh instance, so callers never share one.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
