package com.belviza.bagus.lengkap;

/** (Skeleton: the audio cache issue writes it.) */
class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    boolean offline;
    String fileName = "";
    Status status = Status.NONE;

    static CacheItem empty() { return new CacheItem(); }
}
