/*
 * Receives each cached item's new status together with its URI.
 */
package com.belviza.bagus.lengkap;

/** Told of each change of a cached item's status. */
interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
