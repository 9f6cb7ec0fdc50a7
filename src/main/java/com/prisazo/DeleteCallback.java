package com.prisazo;

/**
 * Applies the outcome of a DeleteFileTask to the service: a deleted file's entry is no longer
 * cached and is READY, and DELETED is broadcast; otherwise ERROR is broadcast.
 */
public class DeleteCallback {

	final AudioCacheService service;
	final String hashCode;
	final String localPath;

	public DeleteCallback(AudioCacheService service, String hashCode, String localPath) {
		this.service = service;
		this.hashCode = hashCode;
		this.localPath = localPath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setCached(hashCode, false);
			service.setStatus(hashCode, CacheStatus.READY);
			service.broadcastDeleted(hashCode, localPath);
		}
		else {
			service.broadcastError(hashCode, "Unable to delete " + localPath);
		}
	}
}
