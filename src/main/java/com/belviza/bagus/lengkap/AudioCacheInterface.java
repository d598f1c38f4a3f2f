package com.belviza.bagus.lengkap;

/** The type AudioCacheService declares; no caller reaches the service through it. */
interface AudioCacheInterface {
}
