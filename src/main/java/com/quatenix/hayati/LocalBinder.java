package com.quatenix.hayati;

import android.os.Binder;

/**
 * Hands a bound service to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return (service);
    }
}
