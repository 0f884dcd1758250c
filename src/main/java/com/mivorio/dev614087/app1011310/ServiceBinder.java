package com.mivorio.dev614087.app1011310;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns. It holds the service weakly: a client that outlives the
 * service gets null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
