package com.prisazo;

/**
 * Told of each status change in the registry.
 */
public interface CacheListener {

	void onStatusChange(String uri, CacheStatus status);
}
