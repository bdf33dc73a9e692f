package com.zentetix.maro2107;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> service;

	public ServiceBinder(S s) {
		service = new WeakReference<S>(s);
	}
}
