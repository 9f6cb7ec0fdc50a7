package com.prisazo;

/**
 * Applies the outcome of a DeleteFileTask to the service: a deleted file's entry is no longer
 * cached and is READY, and DELETED is broadcast; otherwise ERROR is broadcast.
 */
public class DeleteCallback {

	final AudioCacheService service;
	final String uri;
	final String localPath;

	public DeleteCallback(AudioCacheService service, String uri, String localPath) {
		this.service = service;
		this.uri = uri;
		this.localPath = localPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, CacheStatus.READY);
			service.broadcastDeleted(uri, localPath);
		}
		else {
			service.broadcastError(uri, "Unable to delete " + localPath);
		}
	}
}
