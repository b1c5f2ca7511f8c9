package com.evterio.khaibaharmp3.khaibaharvideos;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so getService
 * returns null once the service is gone.
 */
public class CacheBinder extends Binder
{
    private final WeakReference<Service> service;

    public CacheBinder(Service service)
    {
        this.service = new WeakReference<Service>(service);
    }

    public Service getService()
    {
        return service.get();
    }
}
