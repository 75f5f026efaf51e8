package com.dalnerel.interinsuranceDev;

import android.app.Service;
import android.os.Binder;

/**
 * A local binder that hands the bound service itself to its client.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }   // ServiceBinder()

    public T getService() {
        return service;
    }   // getService()
}   // class ServiceBinder
