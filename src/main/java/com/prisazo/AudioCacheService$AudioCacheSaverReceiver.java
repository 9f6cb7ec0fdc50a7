package com.prisazo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results. Success, cancel and error all end the save and then start any
 * pending switch, so switchCache still loads the new file when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String fileName;		
		final String action = intent.getAction();										
		if ("com.prisazo.AudioCacheSaver.broadcast.SAVED".equals(action)) {			
			fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
				
			// A reply for a file other than savingFileName, such as one from an earlier save, is
			// ignored.
			if (fileName != null && fileName.equals(service.savingFileName)) {			
				service.broadcastSaved(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					// loadCache clears pendingFileName itself. The reset below matters only when
					// loadCache returned early, for example while that file is already loading.
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}				
			}
		}
		// Saving was cancelled, broadcast it
		else if ("com.prisazo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
			if (fileName != null && fileName.equals(service.savingFileName)) {			
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}			
		}
		// If there is a problem saving the cache, broadcast it
		else if ("com.prisazo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
			
			if (fileName != null && fileName.equals(service.savingFileName)) {							
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if (service.pendingFileName != null && service.pendingFileName.length() > 0) {
					service.loadCache(service.pendingFileName);
					service.pendingFileName = "";
				}
			}			
		}

	}

}
