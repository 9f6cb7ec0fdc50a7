/*
 * Exercises AudioCacheService through Host: the registry methods and listener, the Parcel round
 * trip, file deletion, and saving, loading and switching registry files. Each test starts from a
 * service that has already handled START. It checks the registry afterwards, plus the broadcasts
 * sent, by the action suffix that Host.broadcasts prefixes with com.prisazo. tearDown destroys the
 * service, which also lets its final save finish.
 */
package com.prisazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String URI = "http://127.0.0.1/a.mp3";

	private final Host host = new Host();
	private final AudioCacheService service = host.service;

	@After
	public void tearDown() {
		host.destroy();
	}

	private static Intent withFile(String action, String fileName) {
		return Host.action(action).putExtra("com.prisazo.extra.FILENAME", fileName);
	}

	/**
	 * Creates an empty file at the uri's download path and registers it as cached, the state a
	 * finished download leaves. The parent is made first since the cache directory may not exist
	 * yet.
	 */
	private File cachedFile(String uri) throws IOException {
		File file = new File(service.getTempPath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		service.setPath(uri, file.getPath());
		service.setCached(uri, true);
		return file;
	}

	@Test
	public void startRegistersReceiversAndBindsClient() {
		// START leaves three receivers registered and no service intent waiting, since Host
		// dispatches every started intent.
		assertEquals(3, shadowOf(host.app).getRegisteredReceivers().size());
		assertNull(shadowOf(host.app).peekNextStartedService());
		CacheBinder binder = (CacheBinder) service.onBind(new Intent(host.app, AudioCacheService.class));
		assertSame(service, binder.getService());
	}

	@Test
	public void storeChangesReachListenerAndBroadcast() {
		List<String> heard = new ArrayList<>();
		service.setListener((uri, status) -> heard.add(uri + " " + status));
		service.setPath(URI, "/x/a.mp3");
		service.setCached(URI, true);
		service.setStatus(URI, 40, CacheStatus.DOWNLOADING);
		host.settle();

		assertTrue(service.contains(URI));
		assertEquals("/x/a.mp3", service.getItem(URI).path);
		assertTrue(service.isCached(URI));
		assertEquals(40, service.getItem(URI).progress);
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(URI));
		assertEquals(new File(service.getCacheDirectory(), service.getFileName(URI)).getPath(), service.getTempPath(URI));
		assertFalse(service.getFileName(URI).equals(service.getFileName(URI + "?b")));
		// setPath and setCached stay silent and the three-argument setStatus notifies once, so
		// exactly one event is heard.
		assertEquals(List.of(URI + " DOWNLOADING"), heard);
		Intent change = host.broadcasts("AudioCache.broadcast.STATUS_CHANGE").get(0);
		assertEquals("DOWNLOADING", change.getStringExtra("com.prisazo.extra.STATUS"));
		assertEquals(URI, change.getStringExtra("com.prisazo.extra.FILE"));
	}

	@Test
	public void registryTravelsThroughParcel() {
		AudioCacheMap map = new AudioCacheMap();
		map.setPath(URI, "/x/a.mp3");
		map.setCached(URI, true);
		map.setStatus(URI, 70, CacheStatus.DOWNLOADED);
		map.setStatus("b", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Writing left the position at the end, so it must be rewound before the copy is read.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

		assertEquals("/x/a.mp3", copy.getPath(URI));
		assertTrue(copy.isCached(URI));
		assertEquals(70, copy.getItem(URI).progress);
		assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(URI));
		assertEquals(CacheStatus.ERROR, copy.getStatus("b"));
		// Entry b exists through setStatus alone, with default path and progress, and still
		// counts.
		assertEquals(2, copy.items.size());
	}

	@Test
	public void deleteRemovesCachedFile() throws IOException {
		File file = cachedFile(URI);
		host.run(Host.action("DELETE").putExtra("com.prisazo.extra.FROM_URI", URI));

		assertFalse(file.exists());
		assertFalse(service.isCached(URI));
		assertEquals(CacheStatus.READY, service.getStatus(URI));
		Intent deleted = host.broadcasts("AudioCache.broadcast.DELETED").get(0);
		assertEquals(URI, deleted.getStringExtra("com.prisazo.extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra("com.prisazo.extra.TO_PATH"));
	}

	@Test
	public void deleteFailureAndUnknownKey() throws IOException {
		// A directory that holds a file cannot be deleted
		File dir = cachedFile(URI);
		dir.delete();
		new File(dir, "inside").mkdirs();
		// The request is accepted because the uri is cached; the failure shows only once the
		// delete task has run.
		assertTrue(service.deleteCachedFile(URI));
		host.settle();

		assertTrue(service.isCached(URI));
		Intent error = host.broadcasts("AudioCache.broadcast.ERROR").get(0);
		assertEquals(URI, error.getStringExtra("com.prisazo.extra.FILE"));
		assertTrue(error.getStringExtra("com.prisazo.extra.ERROR_MESSAGE").contains(dir.getPath()));
		assertFalse(service.deleteCachedFile("http://127.0.0.1/unknown.mp3"));
	}

	@Test
	public void saveWritesRegistryFile() {
		service.setPath(URI, "/x/a.mp3");
		host.run(withFile("SAVE_CACHE", "saved.dat"));

		assertTrue(host.app.getFileStreamPath("saved.dat").length() > 0);
		assertEquals("saved.dat", host.broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra("com.prisazo.extra.FILENAME"));

		// A directory in place of the file makes openFileOutput fail, so SAVE_CACHE broadcasts
		// ERROR.
		host.app.getFileStreamPath("dir.dat").mkdirs();
		host.run(withFile("SAVE_CACHE", "dir.dat"));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());
	}

	@Test
	public void loadReplacesRegistry() {
		service.setPath(URI, "/x/a.mp3");
		service.setStatus(URI, CacheStatus.DOWNLOADED);
		host.run(withFile("SAVE_CACHE", "saved.dat"));
		service.setPath("b", "/x/b.mp3");
		host.run(withFile("LOAD_CACHE", "saved.dat"));

		assertEquals("/x/a.mp3", service.getPath(URI));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(URI));
		// Loading replaces the whole registry, so b, added after the save, is gone.
		assertFalse(service.contains("b"));
		assertEquals("saved.dat", host.broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra("com.prisazo.extra.FILENAME"));
		// the loaded registry passes its status changes on
		service.setStatus(URI, CacheStatus.READY);
		host.settle();
		// Index 1 because the DOWNLOADED status set before the save sent the first STATUS_CHANGE.
		assertEquals("READY", host.broadcasts("AudioCache.broadcast.STATUS_CHANGE").get(1).getStringExtra("com.prisazo.extra.STATUS"));
	}

	@Test
	public void loadOfMissingFileIsEmptyAndOfUnreadableFileKeepsRegistry() throws IOException {
		service.setPath(URI, "/x/a.mp3");
		// A missing file loads as an empty registry and still broadcasts LOADED.
		host.run(withFile("LOAD_CACHE", "new.dat"));
		assertFalse(service.contains(URI));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());

		service.setPath(URI, "/x/a.mp3");
		try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.dat"))) {
			out.write('x');
		}
		// One byte cannot fill the four bytes that readInt needs, so read throws EOFException.
		// ERROR is broadcast and the current registry stays.
		host.run(withFile("LOAD_CACHE", "bad.dat"));
		assertEquals("/x/a.mp3", service.getPath(URI));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());
		assertEquals(1, host.broadcasts("AudioCache.broadcast.LOADED").size());
	}

	@Test
	public void switchSavesThenLoadsEvenAfterSaveError() throws IOException {
		host.run(withFile("LOAD_CACHE", "a.dat"));
		service.setPath(URI, "/x/a.mp3");
		// The registry loaded from a.dat is saved back to a.dat before b.dat, which does not
		// exist, loads as empty.
		service.switchCache("b.dat");
		host.settle();

		assertFalse(service.contains(URI));
		assertEquals("/x/a.mp3", read("a.dat").getPath(URI));
		// Index 1 because the first LOADED came from the load of a.dat.
		assertEquals("b.dat", host.broadcasts("AudioCache.broadcast.LOADED").get(1).getStringExtra("com.prisazo.extra.FILENAME"));

		// With b.dat a directory the save fails, yet a.dat is still loaded, which brings URI back.
		host.app.getFileStreamPath("b.dat").mkdirs();
		service.switchCache("a.dat");
		host.settle();
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ERROR").size());
		assertTrue(service.contains(URI));
	}

	@Test
	public void destroySavesRegistryAndEmptiesStore() throws IOException {
		host.run(withFile("LOAD_CACHE", "a.dat"));
		service.setPath(URI, "/x/a.mp3");
		host.destroy();

		// The save on destroy goes to the last loaded file, a.dat.
		assertEquals("/x/a.mp3", read("a.dat").getPath(URI));
		// Once destroyed, the store answers CacheItem's defaults and all three receivers are
		// unregistered.
		assertEquals("", service.getPath(URI));
		assertFalse(service.contains(URI));
		assertEquals(CacheStatus.NONE, service.getStatus(URI));
		assertEquals(0, shadowOf(host.app).getRegisteredReceivers().size());
	}

	/**
	 * Reads a registry file straight from the app's files, without going through the loader
	 * service.
	 */
	private AudioCacheMap read(String fileName) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(host.app.getFileStreamPath(fileName)))) {
			return AudioCacheMap.read(in);
		}
	}
}
