package com.prisazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Replies for any file other than loadingFileName
 * are dropped, so a superseded load cannot replace the cache.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		final String action = intent.getAction();												
		if ("com.prisazo.AudioCacheLoader.broadcast.LOADED".equals(action)) {			
			String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
			if (fileName != null && fileName.equals(service.loadingFileName)) {			
				service.cacheFileName = fileName;
				// The loaded map replaces the current one outright, and the new map is given its
				// own listener below.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.prisazo.extra.AUDIO_CACHE");
				if (fileName.equals(service.pendingFileName)) {
					service.pendingFileName = "";	
				}
	    		service.cache.setListener(new CacheMapListener(service));
				
				service.broadcastLoaded(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}
		}
		// Loading was cancelled, broadcast it
		else if ("com.prisazo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
			if (fileName != null && fileName.equals(service.loadingFileName)) {			
				
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadingFileName = "";
			}			
		}
		// If there is a problem loading the cache, broadcast it
		else if ("com.prisazo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
			if (fileName != null && fileName.equals(service.loadingFileName)) {			
				service.broadcastError();
				// On error the previous cache and cacheFileName stay in place.
				service.loading = false;
				service.loadingFileName = "";
			}			
		}

	}

}
