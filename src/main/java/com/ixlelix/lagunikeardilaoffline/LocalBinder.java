package com.ixlelix.lagunikeardilaoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, within this process. The reference is weak so a
 * client that keeps the binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
