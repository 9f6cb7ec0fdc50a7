/*
 * The states a registry entry passes through, saved by name.
 */
package com.prisazo;

public enum CacheStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
