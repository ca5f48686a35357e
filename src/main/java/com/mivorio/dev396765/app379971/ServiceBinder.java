package com.mivorio.dev396765.app379971;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: a weak reference to the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * Weak so a client's binder does not pin the service; get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
