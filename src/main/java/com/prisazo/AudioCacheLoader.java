package com.prisazo;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the FILENAME file of the app's files into a new registry and broadcasts LOADED with it as
 * AUDIO_CACHE. A file that does not exist yet loads as an empty registry; one that cannot be read
 * gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
		Intent result = new Intent("com.prisazo.AudioCacheLoader.broadcast.LOADED");
		AudioCacheMap cache = new AudioCacheMap();
		if (getFileStreamPath(fileName).exists()) {
			try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
				cache = AudioCacheMap.read(in);
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
				result.setAction("com.prisazo.AudioCacheLoader.broadcast.ERROR");
			}
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.prisazo.extra.FILENAME", fileName);
		result.putExtra("com.prisazo.extra.AUDIO_CACHE", cache);
		sendBroadcast(result);
	}
}
