/*
 * Hands a service to a client that binds in the same process. The client reads ref and must handle
 * get() returning null once the service has been collected.
 */
package com.lanraro.maher;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of the app's local services. The service is held weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> ref;

	public ServiceBinder(T service) {
		super();

		this.ref = new WeakReference<T>(service);
	}
}
