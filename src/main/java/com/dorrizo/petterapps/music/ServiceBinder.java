package com.dorrizo.petterapps.music;

import android.os.Binder;

/**
 * Binder of a local service: hands the service itself to the client that bound it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
