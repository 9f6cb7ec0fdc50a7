package com.prisazo;

/**
 * One entry of the registry.
 */
public class CacheItem {

	public String path = "";
	public boolean cached;
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
