package com.mivorio.dev641155.app653382;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind. A bound client reads the service through
 * serviceRef; the reference is weak so a binder kept by a client does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
