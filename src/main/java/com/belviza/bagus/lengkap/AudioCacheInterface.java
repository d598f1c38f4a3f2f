package com.belviza.bagus.lengkap;

import android.app.PendingIntent;

/** The public calls AudioCacheService answers for its bound clients. */
interface AudioCacheInterface {
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    boolean deleteCache(String uri);

    CacheItem getCacheItem(String uri);

    boolean containsItem(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setProgress2(String uri, int progress);

    void setOfflineFlag(String uri, boolean offline);
}
