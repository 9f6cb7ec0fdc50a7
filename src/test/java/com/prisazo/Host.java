package com.prisazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for AudioCacheService under Robolectric: creates it, hands it intents, hands
 * each service intent that the code starts to the service its class names, waits for their work
 * and delivers the broadcasts. Used by the tests and by StartExample.
 */
class Host {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowLooper main = shadowOf(Looper.getMainLooper());
	final ServiceController<AudioCacheService> controller;
	final AudioCacheService service;
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;
	private boolean destroyed;

	Host() {
		// AsyncTask work runs in place, so that settle() also waits for it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		run(action("START"));
	}

	static Intent action(String name) {
		return new Intent("com.prisazo.AudioCache.action." + name);
	}

	/**
	 * Hands the intent to AudioCacheService, then settles.
	 */
	void run(Intent intent) {
		start(intent);
		settle();
	}

	/**
	 * Hands the intent to AudioCacheService and its started intents to their services, without
	 * waiting for their work.
	 */
	void start(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
		dispatch();
	}

	void dispatch() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> started = running.get(name);
			if (started == null) {
				try {
					started = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.put(name, started);
			}
			started.withIntent(intent).startCommand(0, ++startId);
			ShadowService shadow = shadowOf(started.get());
			// stopSelf() or stopSelf(id) of the latest start stops the service, as on Android
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startId))
				stop(name);
		}
	}

	/**
	 * Waits for the started services' work and delivers broadcasts until nothing is left to do.
	 * Each IntentService stops itself once its last intent is handled.
	 */
	void settle() {
		while (true) {
			main.idle();
			dispatch();
			if (running.isEmpty() && main.isIdle())
				return;
			for (String name : new ArrayList<>(running.keySet())) {
				shadowOf(looper(running.get(name))).idle();
				stop(name);
			}
		}
	}

	private static Looper looper(ServiceController<? extends Service> started) {
		return ReflectionHelpers.getField(started.get(), "mServiceLooper");
	}

	private void stop(String name) {
		ServiceController<? extends Service> stopped = running.remove(name);
		Looper looper = looper(stopped);
		stopped.destroy();
		try {
			looper.getThread().join(60000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys AudioCacheService, then lets the save that it starts finish.
	 */
	void destroy() {
		if (!destroyed) {
			destroyed = true;
			controller.destroy();
			settle();
		}
	}

	/**
	 * @return The broadcasts sent so far with action "com.prisazo." + action
	 */
	List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (("com.prisazo." + action).equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}
}
