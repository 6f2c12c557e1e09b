/*
 * Lets in-process clients reach a service. serviceRef.get() returns null once the service has been
 * collected, so clients must check for that.
 */
package com.cyrevik.ahmed_alajmi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. The service is held weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
