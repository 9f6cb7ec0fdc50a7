package com.prisazo;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class CacheBinder extends Binder {

	private final AudioCacheService service;

	public CacheBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
