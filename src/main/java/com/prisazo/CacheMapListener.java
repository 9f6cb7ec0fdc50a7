package com.prisazo;

/**
 * Passes each status change of the service's registry on as a STATUS_CHANGE broadcast and to the
 * listener that a client set on the service.
 */
public class CacheMapListener implements CacheListener {

	final AudioCacheService service;

	public CacheMapListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String uri, CacheStatus status) {
		service.broadcastStatusChange(uri, status);
		if (service.listener != null)
			service.listener.onStatusChange(uri, status);
	}
}
