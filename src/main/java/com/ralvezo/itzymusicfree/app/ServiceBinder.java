package com.ralvezo.itzymusicfree.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind. A client in the same process casts the
 * IBinder it receives to this class and takes the service from the weak reference, so the binder
 * does not keep the service alive after it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once nothing else holds the service, so a client must check for null
     * before using it.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
