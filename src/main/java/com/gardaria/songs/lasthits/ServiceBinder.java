package com.gardaria.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(final S service) {
		serviceRef = new WeakReference<>(service);
	}
}
