package com.prisazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader progress onto registry statuses: DOWNLOADING, then DOWNLOADED (also marked
 * cached), CANCELLED or ERROR. The FROM_URI extra is the registry key.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String hashCode;
		String localPath;
		final String action = intent.getAction();
			
		if ("com.prisazo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			hashCode = intent.getStringExtra("com.prisazo.extra.FROM_URI");			
			// A key not in the registry is ignored, so a download that finishes after a cache
			// switch adds nothing to the new cache.
			if (hashCode != null && hashCode.length() > 0 && service.cache.contains(hashCode)) {
				localPath = intent.getStringExtra("com.prisazo.extra.TO_PATH");
				service.cache.setStatus(hashCode, CacheStatus.DOWNLOADING);
				
				service.broadcastDownloading(hashCode, localPath);
			}
		}
		if ("com.prisazo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			hashCode = intent.getStringExtra("com.prisazo.extra.FROM_URI");
			if (hashCode != null && hashCode.length() > 0 && service.cache.contains(hashCode)) {
				localPath = intent.getStringExtra("com.prisazo.extra.TO_PATH");
				service.cache.setCached(hashCode, true);					
				service.cache.setStatus(hashCode, CacheStatus.DOWNLOADED);
				
				boolean autoplay = intent.getBooleanExtra("com.prisazo.extra.AUTOPLAY", false);
				
				service.broadcastDownloaded(hashCode, localPath, autoplay);				
			}			
		}
		else if ("com.prisazo.FileDownloader.broadcast.CANCELLED".equals(action)) {
			hashCode = intent.getStringExtra("com.prisazo.extra.FROM_URI");
			if (hashCode != null && hashCode.length() > 0 && service.cache.contains(hashCode)) {
				// A cancel only changes the status; nothing is broadcast from here.
				service.cache.setStatus(hashCode, CacheStatus.CANCELLED);
			}			
		}
		else if ("com.prisazo.FileDownloader.broadcast.ERROR".equals(action)) {
			hashCode = intent.getStringExtra("com.prisazo.extra.FROM_URI");
			if (hashCode != null && hashCode.length() > 0 && service.cache.contains(hashCode)) {
				service.cache.setStatus(hashCode, CacheStatus.ERROR);
				String message = intent.getStringExtra("com.prisazo.extra.ERROR_MESSAGE");
				// Without a message, the generic error is sent with an empty FILE extra.
				if (message != null && message.length() > 0) {
					service.broadcastError(message);
				}
				else {
					service.broadcastError();					
				}
			}			
		}

	}

}
