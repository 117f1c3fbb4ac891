/*
 * Wraps a bound service so that a client can reach it through the binder it receives.
 */
package com.mivorio.dev872461.app995822;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; the client takes the service from its weak reference.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service has
     * been collected, and callers must check for that.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
