package com.prisazo;

/**
 * The registry of cached audio files, keyed by the uri that each file was downloaded from.
 */
public interface AudioCacheStore {

	void setListener(CacheListener listener);

	CacheItem getItem(String uri);

	String getPath(String uri);

	boolean contains(String uri);

	boolean isCached(String uri);

	CacheStatus getStatus(String uri);

	/**
	 * @return The name that the uri's file takes in the cache directory
	 */
	String getFileName(String uri);

	void setPath(String uri, String path);

	String getCacheDirectory();

	/**
	 * @return The path that the uri's file is downloaded to
	 */
	String getTempPath(String uri);

	void setCached(String uri, boolean cached);

	void setStatus(String uri, CacheStatus status);

	void setProgress(String uri, int progress);

	void setStatus(String uri, int progress, CacheStatus status);
}
