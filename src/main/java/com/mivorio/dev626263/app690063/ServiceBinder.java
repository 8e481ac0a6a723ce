/*
 * Lets a bound client reach its service object through the binder it receives.
 */
package com.mivorio.dev626263.app690063;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's services: hands the bound service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a held binder doesn't keep the service alive; get() can then return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
