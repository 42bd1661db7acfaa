/*
 * Tests for the track info dialog and for parsing the statistics page. Before each test, Host is
 * reset and a local HTTP server starts that serves the page field at /7.html and counts the
 * requests in hits. launchWithOwnList stores a playlist whose row 2 is a live stream on that
 * server, so asking for that row's info makes the app fetch the page. trackInfo picks the menu
 * entry and reads the newest dialog through shown. The last three tests call
 * RemoteTrackInfoLoader.parse directly without a screen.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info jobs: "Track info" from a row's context menu, on the screens as the launcher starts
 * them, and the reading of a SHOUTcast statistics page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The body's comma list is read as current listeners 5, online 1, peak 9, max 100, unique 4,
	 * bitrate 128. Everything after that, commas included, is the stream title "Band - Song,
	 * live", as goodStatisticsPageFillsEveryField checks.
	 */
	private static final String STATS = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,9,100,4,128,Band - Song, live</body></html>";

	private HttpServer server;
	/**
	 * This counts requests for the statistics page. Tests use it to prove a page was fetched once
	 * or never.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * A test can replace the page before launching to serve a page that is not a statistics page.
	 */
	private String page = STATS;

	@Before
	public void serve() throws Exception {
		Host.reset();
		// Port 0 lets the system choose a free port, which is read back when the stream URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A context matches by path prefix, so this handler answers only /7.html. A request to the
		// stream path itself does not reach it and does not touch hits.
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The length sent is the exact byte count of the UTF-8 body, which is then written in
			// full.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Saves the list Audio270646 loads at start: an asset, a file and a live stream on the test server. */
	private ActivityController<Audio270646> launchWithOwnList() throws Exception {
		// The tone is copied out of the assets so that the playlist has a real file path for its
		// second track.
		File file = new File(Host.application().getFilesDir(), "tone.wav");
		try (InputStream in = Host.application().getAssets().open("Audio270646/c_major.wav"); OutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// The four arrays run in parallel, one entry per track: path, title, description and kind.
		// Index 2 is the live stream, which is row 2 in the tests.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio270646/playlist_753869_540178_270646", "Chords")
				.addTracks(new String[] { "c_major.wav", file.getAbsolutePath(), live },
						new String[] { "C major", "Tone file", "Radio" },
						new String[] { "A chord.", "A saved tone.", "A live show." },
						new String[] { "asset", "file", "live" })
				.build();
		new Playlist.PlaylistFile(playlist).save(Host.application(), "Audio270646_playlist.json");
		return Host.launch(Audio270646.class);
	}

	private static String trackInfo(Activity screen, int row) {
		// The pick must succeed, or the test fails here rather than on the wrong dialog.
		assertTrue(Host.chooseFromRowMenu(screen, row, screen.getString(R.string.audio_context_menu_track_info)));
		return shown(ShadowDialog.getLatestDialog());
	}

	/** The info dialog's title, then each visible section's text. */
	private static String shown(Dialog dialog) {
		assertTrue(dialog.isShowing());
		// The text starts with the title, and each visible section is added after " | ". For
		// example, a stream with no statistics gives "Radio | A live show.".
		StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			View view = dialog.findViewById(id);
			// Hidden sections are left out, so an empty field never shows up as an extra
			// separator.
			if (view.getVisibility() == View.VISIBLE) {
				text.append(" | ").append(((TextView) view).getText());
			}
		}
		return text.toString();
	}

	@Test
	public void assetTrackShowsTitleAndDescription() {
		Activity screen = Host.launch(Audio270645.class).get();
		String[] titles = screen.getResources().getStringArray(R.array.Audio270645_track_titles);
		String[] descriptions = screen.getResources().getStringArray(R.array.Audio270645_track_descriptions);

		assertEquals(titles[0] + " | " + descriptions[0], trackInfo(screen, 0));
		// Closed with OK, the dialog is kept; shown again, it is filled for the other row.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(titles[1] + " | " + descriptions[1], trackInfo(screen, 1));
	}

	@Test
	public void fileTrackShowsTitleAndDescription() throws Exception {
		assertEquals("Tone file | A saved tone.", trackInfo(launchWithOwnList().get(), 1));
	}

	@Test
	public void liveStreamShowsStatisticsAndStreamTitle() throws Exception {
		String shown = trackInfo(launchWithOwnList().get(), 2);

		// Here the title holds the stream title after a blank line. The statistics section turns
		// online 1 into "Online" and shows the unique count beside the current one, as in 5 (4
		// unique).
		assertEquals("Radio\n\nBand - Song, live | Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps | A live show.", shown);
	}

	@Test
	public void streamWithoutStatisticsPageShowsEmptyInfoAndIsNotFetchedAgain() throws Exception {
		page = "<html><body><h1>Welcome, listener</h1></body></html>";
		Audio270646 screen = launchWithOwnList().get();

		// A page without statistics leaves only title and description. Asking again still makes
		// just one request, as the hit count of 1 shows.
		assertEquals("Radio | A live show.", trackInfo(screen, 2));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("Radio | A live show.", trackInfo(screen, 2));
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
		Audio270646 screen = launchWithOwnList().get();
		Host.pickFromRowMenu(screen, 2, screen.getString(R.string.audio_context_menu_track_info));
		// Right after the pick, the newest dialog is the progress dialog of the running load.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		TrackInfoLoader<?> loader = screen.trackInfoLoader;

		progress.cancel();
		// The main looper is run first so that the cancel handling takes place, then Host settles
		// what remains.
		shadowOf(Looper.getMainLooper()).idle();
		Host.settle();

		assertTrue(loader.isCancelled());
		assertNull(screen.trackInfoLoader);
		assertFalse(progress.isShowing());
		// No info dialog followed the progress dialog, and the server was never asked.
		assertEquals(progress, ShadowDialog.getLatestDialog());
		assertEquals(0, hits.get());
	}

	@Test
	public void openDialogComesBackWithItsTextAfterRotation() throws Exception {
		ActivityController<Audio270646> controller = launchWithOwnList();
		String before = trackInfo(controller.get(), 2);

		Host.rotate(controller);

		// After rotation the newest dialog must show the same text as before.
		assertEquals(before, shown(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void goodStatisticsPageFillsEveryField() {
		TrackInfo info = RemoteTrackInfoLoader.parse(STATS);

		assertEquals("Band - Song, live", info.getStreamTitle());
		assertEquals(5, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(9, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(4, info.uniqueListeners);
		assertEquals(128, info.bitrate);
	}

	@Test
	public void missingFieldsStayZeroAndEmpty() {
		// With only three fields, bitrate stays 0 and the stream title stays empty.
		TrackInfo info = RemoteTrackInfoLoader.parse("<html><body>3,1,7</body></html>");

		assertEquals(3, info.currentListeners);
		assertEquals(7, info.peakListeners);
		assertEquals(0, info.bitrate);
		assertEquals("", info.getStreamTitle());
	}

	@Test
	public void htmlPageThatIsNoStatisticsPageGivesNothing() {
		// A body with no number list gives null. A list that appears only in the head's title does
		// not count either.
		assertNull(RemoteTrackInfoLoader.parse("<html><body><p>It works!</p></body></html>"));
		assertNull(RemoteTrackInfoLoader.parse("<html><head><title>1,2,3</title></head></html>"));
	}
}
