package com.belviza.bagus.lengkap;

/** (Skeleton: the audio cache issue writes it.) */
final class NetworkChecker {
    private NetworkChecker() { }

    static boolean isAvailable() { return false; }

    static boolean canAutoDownload() { return false; }
}
