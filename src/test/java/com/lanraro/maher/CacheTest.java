/*
 * Runs AudioCacheService under Robolectric through Host, which delivers the started intents and
 * runs worker threads to the end. The tests work against a local HTTP server bound to a free port
 * on 127.0.0.1. Each test starts the service with an action intent, then checks the service's
 * state, the file on disk and the broadcasts recorded by the shadow application, taking the last
 * broadcast of each action. The server counts requests, keeps the Accept header and sends the body
 * in two halves, holding between them on /slow paths until the release latch opens.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanraro.maher.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache jobs, each started as the screens start AudioCacheService, against files that
 * the test serves on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String ACTION = "com.lanraro.maher.AudioCache.action.";
	private static final String BROADCAST = "com.lanraro.maher.AudioCache.broadcast.";
	private static final String EXTRA = "com.lanraro.maher.extra.";
	/**
	 * The body every request gets. Only its length and bytes are compared, and it is sent as two
	 * halves of 10000 bytes each.
	 */
	private static final byte[] TONE = new byte[20000];

	/**
	 * Opened by the cancel test or by tearDown, so a held /slow response waits at most the
	 * 5-second timeout.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	// Written by the server's thread
	private volatile int requests;
	private volatile String accept;

	@Before
	public void setUp() throws Exception {
		// Host keeps static state between tests, so it is reset before the application is read.
		Host.reset();
		app = Host.application();
		// Reports external storage as mounted for the cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			// Only paths ending in .html answer as text/html. Every other path answers as
			// audio/wav, whatever it names.
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
			// The declared length is the full 20000 bytes, so the client keeps waiting after the
			// first half.
			exchange.sendResponseHeaders(200, TONE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TONE, 0, 10000);
				out.flush();
				// The first half is flushed before the hold, so the client is already receiving
				// data while the cancel test waits for DOWNLOADING.
				if (exchange.getRequestURI().getPath().startsWith("/slow")) {
					release.await(5, TimeUnit.SECONDS);
				}
				out.write(TONE, 10000, 10000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Opening the latch first frees a handler thread still held on /slow before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadPutsTheFileInTheCacheFolderOnce() throws Exception {
		String uri = url("/tone.wav");
		AudioCacheService cache = start("DOWNLOAD", uri);

		File file = new File(cache.getFilePath(uri));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accept);
		assertEquals(uri, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

		// A second DOWNLOAD of a cached uri is answered from the cache, so the server's request
		// count stays at 1.
		start("DOWNLOAD", uri);
		assertEquals(file.getPath(), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, requests);
	}

	@Test
	public void anHtmlAnswerIsRefused() {
		String uri = url("/page.html");
		AudioCacheService cache = start("DOWNLOAD", uri);

		// The text/html content type alone makes the download fail, and no partial file is left
		// behind.
		assertEquals(CacheState.ERROR, cache.getStatus(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertTrue(last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelDuringADownloadEndsCancelled() throws Exception {
		String uri = url("/slow.wav");
		// START with no uri only brings the service up, so the download can be started by a direct
		// call.
		AudioCacheService cache = start("START", null);
		cache.startDownload(uri, false, false);
		// Lets the worker run on its own thread, so the loop below can watch its progress.
		Host.startFreely();
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each time so
		// status broadcasts are handled.
		for (int i = 0; i < 500 && cache.getStatus(uri) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		cache.cancelDownload(uri);
		// Delivers anything the cancel started while the server still holds the response. Only
		// then is the latch opened and the worker awaited.
		Host.startFreely();
		release.countDown();
		Host.settle();

		assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndMakesTheItemReady() {
		String uri = url("/tone.wav");
		AudioCacheService cache = start("DOWNLOAD", uri);
		File file = new File(cache.getFilePath(uri));

		start("DELETE", uri);

		assertFalse(file.exists());
		// After DELETE the cache still knows the item, in READY, but isCached turns false.
		assertEquals(CacheState.READY, cache.getStatus(uri));
		assertFalse(cache.isCached(uri));
		assertEquals(uri, last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void saveThenLoadGivesTheSameItemsBack() {
		String uri = url("/tone.wav");
		AudioCacheService cache = start("DOWNLOAD", uri);
		String path = cache.getFilePath(uri);

		file("SAVE_CACHE", "saved.dat");
		assertEquals("saved.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Changes the item after saving, so the load must bring back the saved DOWNLOADED state.
		// The size checked below is 0, not the 7 set here.
		cache.setSizeAndStatus(uri, 7, CacheState.PLAYING);
		file("LOAD_CACHE", "saved.dat");

		assertEquals("saved.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(0, cache.getItem(uri).size);
		assertTrue(cache.isCached(uri));
		assertEquals(path, cache.getFilePath(uri));
	}

	@Test
	public void switchCacheSavesTheCurrentCacheThenLoadsTheOther() {
		String uri = url("/tone.wav");
		AudioCacheService cache = start("START", null);
		cache.switchCache("first.dat");
		// Runs the work that switchCache started before the download is begun.
		Host.settle();
		start("DOWNLOAD", uri);

		cache.switchCache("second.dat");
		Host.settle();
		// The second cache starts without the item, and the first cache was saved before the
		// second was loaded.
		assertFalse(cache.containsItem(uri));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.indexOf(last(BROADCAST + "SAVED")) < sent.indexOf(last(BROADCAST + "LOADED")));
		assertEquals("first.dat", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("second.dat", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));

		// Switching back loads first.dat, which holds the downloaded item.
		cache.switchCache("first.dat");
		Host.settle();
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void resultsForAUriNotInTheCurrentCacheAreIgnored() {
		String uri = url("/tone.wav");
		AudioCacheService cache = start("DOWNLOAD", uri);
		cache.switchCache("other.dat");
		Host.settle();
		// Counted after the switch, so only the broadcasts sent below add to it.
		int before = shadowOf(app).getBroadcastIntents().size();

		// A download that ends after the switch
		for (String result : new String[] { "DOWNLOADING", "DOWNLOADED", "ERROR" }) {
			// Imitates the downloader's broadcasts for a uri that the new cache does not hold.
			Intent late = new Intent("com.lanraro.maher.FileDownloader.broadcast." + result);
			late.addCategory(Intent.CATEGORY_DEFAULT);
			late.putExtra(EXTRA + "FROM_URI", uri);
			app.sendBroadcast(late);
		}
		Host.settle();

		assertFalse(cache.containsItem(uri));
		// The three intents sent here are the only new broadcasts: the cache neither adds the item
		// nor sends a broadcast of its own.
		assertEquals(before + 3, shadowOf(app).getBroadcastIntents().size());
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Every action carries a FROM_URI extra, null for START. settle() runs the action to the end,
	 * and the running instance is returned.
	 */
	private AudioCacheService start(String action, String uri) {
		Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		app.startService(intent);
		Host.settle();
		return Host.service(AudioCacheService.class);
	}

	private void file(String action, String fileName) {
		Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		app.startService(intent);
		Host.settle();
	}

	/**
	 * Gives the latest broadcast with the action, or null when none was sent, in which case the
	 * caller's assertion fails with a NullPointerException.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}
}
