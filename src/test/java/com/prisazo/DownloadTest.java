package com.prisazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final byte[] AUDIO = new byte[20000];

	private final Host host = new Host();
	private final AudioCacheService service = host.service;
	private final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;

	public DownloadTest() throws IOException {
		// One nonzero byte, so a file of only zeros would not compare equal.
		AUDIO[7] = 7;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per exchange, so a slow answer does not hold up later requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The declared length is 20000 bytes, or 2000000 for /slow, and downloads see it as
			// the total.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, AUDIO.length * (path.equals("/slow") ? 100 : 1));
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = path.equals("/slow") ? 100 : 1; i > 0; i--) {
					out.write(AUDIO);
					out.flush();
					// 100 pauses of 50 ms keep /slow running for about five seconds, long enough
					// to cancel it.
					if (path.equals("/slow"))
						Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		host.destroy();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String uri) {
		host.run(Host.action("DOWNLOAD").putExtra("com.prisazo.extra.FROM_URI", uri));
	}

	@Test
	public void downloadsIntoCacheOnce() throws IOException {
		String uri = url("/a.mp3");
		download(uri);

		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertEquals(service.getPath(uri), host.broadcasts("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra("com.prisazo.extra.TO_PATH"));
		assertEquals(uri, host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra("com.prisazo.extra.FROM_URI"));
		Intent progress = host.broadcasts("FileDownloader.broadcast.PROGRESS").get(0);
		assertEquals(AUDIO.length, progress.getLongExtra("com.prisazo.extra.TOTAL_BYTES", 0));

		download(uri);
		// The second request is answered from the registry: no new request, status READY and one
		// ALREADY_IN_CACHE.
		assertEquals(1, requests.get());
		assertEquals(CacheStatus.READY, service.getStatus(uri));
		assertEquals(1, host.broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").size());
	}

	@Test
	public void htmlAnswerHttpErrorAndOtherSchemeEndInError() {
		// HTML, whose type is compared without its charset parameter, a 404, and a file uri, for
		// which openConnection returns null, each end in one ERROR broadcast.
		for (String uri : new String[] { url("/page"), url("/missing"), "file:///tmp/a.mp3" }) {
			download(uri);
			assertEquals(CacheStatus.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getPath(uri)).exists());
			assertFalse(service.isCached(uri));
		}
		assertEquals(3, host.broadcasts("AudioCache.broadcast.ERROR").size());
	}

	@Test
	public void noNetworkOrEmptyUriIsRefused() {
		assertFalse(service.requestDownload("", false, false));
		// With no active network in Robolectric's connectivity shadow, NetworkChecker.isConnected
		// answers false.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.requestDownload(url("/a.mp3"), false, false));
		assertEquals(0, requests.get());
	}

	@Test
	public void cancelStopsOnlyTheRunningDownloadAndLeavesNoFile() throws InterruptedException {
		String uri = url("/slow"), queued = url("/a.mp3"), notRunning = url("/b.mp3");
		host.start(Host.action("DOWNLOAD").putExtra("com.prisazo.extra.FROM_URI", uri));
		host.start(Host.action("DOWNLOAD").putExtra("com.prisazo.extra.FROM_URI", queued));
		// Waits up to five seconds, 500 times 10 ms, for the first progress, then runs pending
		// main-thread work so that the status reads DOWNLOADING.
		for (int i = 0; i < 500 && host.broadcasts("FileDownloader.broadcast.PROGRESS").isEmpty(); i++)
			Thread.sleep(10);
		host.main.idle();
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(uri));

		// as in a registry saved mid-download and loaded again
		service.setStatus(notRunning, CacheStatus.DOWNLOADING);
		// Cancelling a uri with no running download leaves its status as it was.
		service.cancelDownload(notRunning);
		service.cancelDownload(uri);
		// dispatch hands over any intents that cancelling started, then settle waits for the
		// remaining work.
		host.dispatch();
		host.settle();
		assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(queued));
		assertEquals(CacheStatus.DOWNLOADING, service.getStatus(notRunning));
		assertTrue(host.broadcasts("FileDownloader.broadcast.ERROR").isEmpty());
		// Only the queued file remains, so the cancelled download's .part was deleted and nothing
		// was renamed into place.
		assertArrayEquals(new String[] { service.getFileName(queued) }, new File(service.getCacheDirectory()).list());
	}
}
