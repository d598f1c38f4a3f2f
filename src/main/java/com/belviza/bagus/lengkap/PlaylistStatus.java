/*
 * The states a playlist passes through while it is loaded, expanded from assets or saved.
 */
package com.belviza.bagus.lengkap;

/** What Audio503135_PlaylistManager last did, kept in its preferences. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
