package com.pelvario.chandranandini.serialindia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients in the same process read the service with
 * serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
