package com.belviza.bagus.lengkap;

/** (Skeleton: the audio cache issue writes it.) */
interface AudioCacheInterface {
}
