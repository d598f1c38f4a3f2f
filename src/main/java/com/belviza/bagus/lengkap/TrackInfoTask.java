/*
 * Lets the screen cancel either lookup task through one type.
 */
package com.belviza.bagus.lengkap;

/** A running track-info lookup, which the screen may cancel. */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
