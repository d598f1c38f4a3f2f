/*
 * Lets a client in the same process reach the service object without the binder keeping it alive.
 */
package com.belviza.bagus.lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service answers to bindService: a weak reference to the service itself. */
public class LocalBinder<S> extends Binder {
    final WeakReference<S> service;

    LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
