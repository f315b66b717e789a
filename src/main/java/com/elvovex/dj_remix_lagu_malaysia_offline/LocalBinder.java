package com.elvovex.dj_remix_lagu_malaysia_offline;

import android.os.Binder;

/**
 * Hands a service to the clients that bind it in the same process.
 */
class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
