package com.prisazo;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE registry to the FILENAME file in the app's files, then broadcasts SAVED,
 * or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.prisazo.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.prisazo.extra.AUDIO_CACHE");
		String action = "com.prisazo.AudioCacheSaver.broadcast.SAVED";
		try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
			cache.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.prisazo.AudioCacheSaver.broadcast.ERROR";
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.prisazo.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
