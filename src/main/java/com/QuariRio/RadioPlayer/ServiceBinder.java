package com.QuariRio.RadioPlayer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder that AudioService and AudioCacheService return from onBind. A client takes the
 * bound service out of serviceReference; the reference is weak, so a binder kept by a client does
 * not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
