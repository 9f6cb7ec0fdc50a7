package com.prisazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts AudioCacheService in its host and sends it the intents given in the system property
 * "intents", each ACTION or ACTION=value (FROM_URI for DOWNLOAD and DELETE, FILENAME for
 * LOAD_CACHE and SAVE_CACHE), then destroys it. Prints every AudioCache broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	private int printed;

	@Test
	public void run() {
		Host host = new Host();
		for (String arg : System.getProperty("intents", "").trim().split("\\s+")) {
			if (arg.isEmpty())
				continue;
			String[] parts = arg.split("=", 2);
			Intent intent = Host.action(parts[0]);
			if (parts.length > 1)
				intent.putExtra(parts[0].endsWith("_CACHE") ? "com.prisazo.extra.FILENAME" : "com.prisazo.extra.FROM_URI", parts[1]);
			System.out.println("> " + arg);
			host.run(intent);
			print(host);
		}
		host.destroy();
		print(host);
	}

	private void print(Host host) {
		List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		for (; printed < sent.size(); printed++) {
			Intent intent = sent.get(printed);
			if (!intent.getAction().startsWith("com.prisazo.AudioCache.broadcast."))
				continue;
			StringBuilder line = new StringBuilder(intent.getAction().replace("com.prisazo.AudioCache.broadcast.", ""));
			Bundle extras = intent.getExtras();
			for (String key : extras.keySet())
				line.append(' ').append(key.replace("com.prisazo.extra.", "")).append('=').append(extras.get(key));
			System.out.println(line);
		}
	}
}
