/*
 * Process-wide counter of request codes; the first call returns 1.
 */
package com.belviza.bagus.lengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code each call, so PendingIntents with different extras stay apart. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The atomic increment keeps codes distinct even when called from several threads at once.
        return last.incrementAndGet();
    }
}
