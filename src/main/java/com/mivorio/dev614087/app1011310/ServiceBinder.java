/*
 * Gives bound clients a direct handle on the service object without the binder keeping that object
 * alive.
 */
package com.mivorio.dev614087.app1011310;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its bound clients. The service is held weakly, so serviceRef.get()
 * gives null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Callers must check get() for null before each use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
