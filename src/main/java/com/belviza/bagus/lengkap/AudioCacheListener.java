package com.belviza.bagus.lengkap;

/** The type of the screen's cacheCallback, which nothing sets; it declares nothing. */
interface AudioCacheListener {
}
