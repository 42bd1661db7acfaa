/*
 * Robolectric tests for the playlist managers' LOAD, EXPAND, SAVE and CANCEL intents and for
 * Playlist's advance and previous. The action, load and expand helpers build intents whose action
 * name comes from the manager class and whose extras use the EXTRA prefix. The intents are started
 * on the application and run with Host.settle. Results are read from each manager's static
 * getStatus and getCurrentPlaylist and from the sent broadcasts, which events turns into "ACTION
 * STATUS" strings. setUp resets Host and clears the current list of two managers, so each test
 * starts without one.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The playlist rules: which saved file a LOAD uses, what an EXPAND reports, CANCEL, and how
 * advance and previous move at the ends of the list. The managers get their intents as the
 * screens send them, through Host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of every manager extra key; FILENAME, STATUS, SAVE_AFTER_EXPANDING and the resource
	 * id names are appended to it.
	 */
	private static final String EXTRA = "com.lanraro.maher.PlaylistManager.extra.";
	private static final String FILE = "Audio270646_playlist.json";
	/**
	 * One hour in milliseconds; the stale test dates a file 25 hours back and one hour ahead.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = Host.application();
		// Both managers keep their current list statically, so it is cleared here; otherwise a
		// list set in one test would still be there in the next.
		Audio270646_PlaylistManager.setCurrentPlaylist(null);
		Audio275956_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void staleOrFutureDatedFileIsNotUsed() throws Exception {
		// A file dated 25 hours ago and one dated an hour into the future must both be refused as
		// STALE, leaving no current list.
		for (long age : new long[] { 25 * HOUR, -HOUR }) {
			// saveDated writes a real file and then replaces its timestamp with now minus age;
			// with -HOUR that is one hour ahead.
			saveDated(System.currentTimeMillis() - age);

			app.startService(load(Audio270646_PlaylistManager.class, FILE));
			Host.settle();

			assertEquals("PLAYLIST_NOT_LOADED STALE", lastEvent());
			assertNull(Audio270646_PlaylistManager.getCurrentPlaylist());
		}
	}

	@Test
	public void missingFileReportsNotFound() {
		app.startService(load(Audio270646_PlaylistManager.class, "none.json"));
		Host.settle();

		assertEquals(PlaylistStatus.NOT_FOUND, Audio270646_PlaylistManager.getStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastEvent());
	}

	@Test
	public void expandingAMissingM3uReportsErrorExpanding() {
		// chords.m3u lives in the Audio270646 folder, not in Audio270645.
		Playlist partial = partial("Audio270645/playlist_missing");
		// The manager gets an empty list keyed to the Audio270645 folder, so EXPAND looks for
		// chords.m3u where it is not.
		Audio270646_PlaylistManager.setCurrentPlaylist(partial);

		app.startService(expand(Audio270646_PlaylistManager.class, FILE));
		Host.settle();

		// On failure the partial list stays current and no file is written, even though the intent
		// asked to save after expanding.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio270646_PlaylistManager.getStatus(app));
		assertEquals("ERROR ERROR_EXPANDING", lastEvent());
		assertSame(partial, Audio270646_PlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath(FILE).exists());

		// An EXPAND without the resource id extras also ends as ERROR_EXPANDING, in each manager.
		Audio270645_PlaylistManager.setPlaylist(partial);
		Audio275956_PlaylistManager.setCurrentPlaylist(partial);
		for (Class<?> manager : Arrays.asList(Audio270645_PlaylistManager.class, Audio270646_PlaylistManager.class, Audio275956_PlaylistManager.class)) {
			// action alone adds no resource ids and no filename.
			app.startService(action(manager, "EXPAND"));
			Host.settle();

			assertEquals("ERROR ERROR_EXPANDING", lastEvent());
		}
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio270645_PlaylistManager.getStatus(app));
		// After the failure neither manager still reports that it is loading or expanding.
		assertFalse(Audio270646_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audio275956_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void cancelEndsLoadAndExpansionAsCancelled() throws Exception {
		// The file carries a current timestamp, so the LOAD can end only through the CANCEL.
		saveDated(System.currentTimeMillis());
		app.startService(load(Audio270646_PlaylistManager.class, FILE));
		// Both intents are started before settling, so the CANCEL is already queued while the LOAD
		// is pending.
		app.startService(action(Audio270646_PlaylistManager.class, "CANCEL"));
		Host.settle();

		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio270646_PlaylistManager.getStatus(app));
		assertNull(Audio270646_PlaylistManager.getCurrentPlaylist());

		Audio270646_PlaylistManager.setCurrentPlaylist(partial("Audio270646/playlist_753869_540178_270646"));
		app.startService(expand(Audio270646_PlaylistManager.class, FILE));
		app.startService(action(Audio270646_PlaylistManager.class, "CANCEL"));
		Host.settle();

		// The EXPAND ends as cancelled: nothing is expanded or saved.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio270646_PlaylistManager.getStatus(app));
		// Index 1 is this test's second broadcast, after the one from the cancelled LOAD; neither
		// is a PLAYLIST_ broadcast.
		assertEquals("ERROR CANCELLED_EXPANDING", events().get(1));
		// The partial list stays current and keeps its zero tracks.
		assertEquals(0, Audio270646_PlaylistManager.getCurrentPlaylist().size());
		assertFalse(events().toString().contains("PLAYLIST_"));

		Audio275956_PlaylistManager.setCurrentPlaylist(partial("Audio270646/playlist_275956"));
		app.startService(expand(Audio275956_PlaylistManager.class, FILE));
		app.startService(action(Audio275956_PlaylistManager.class, "CANCEL"));
		Host.settle();

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio275956_PlaylistManager.getStatus(app));
		assertEquals("ERROR CANCELLED_EXPANDING", lastEvent());
	}

	@Test
	public void audio275956ManagerLoadsExpandsAndSavesForACaller() {
		Audio275956_PlaylistManager.setCurrentPlaylist(partial("Audio270646/playlist_275956"));
		// With the Audio270646 resource ids from expand, the Audio275956 manager fills the empty
		// list and, because SAVE_AFTER_EXPANDING is set, writes Audio275956_playlist.json.
		app.startService(expand(Audio275956_PlaylistManager.class, "Audio275956_playlist.json"));
		Host.settle();

		assertEquals(PlaylistStatus.SAVED, Audio275956_PlaylistManager.getStatus(app));
		assertEquals(Arrays.asList("C Major", "F Major", "G Major"), titles(Audio275956_PlaylistManager.getCurrentPlaylist()));

		// Clearing the current list means the list checked below can only come from the LOAD.
		Audio275956_PlaylistManager.setCurrentPlaylist(null);
		app.startService(load(Audio275956_PlaylistManager.class, "Audio275956_playlist.json"));
		Host.settle();

		Playlist loaded = Audio275956_PlaylistManager.getCurrentPlaylist();
		// A file saved moments ago loads as FRESH, keeping the partial list's key as id; the
		// folder here is the key's part before the slash.
		assertEquals(PlaylistStatus.FRESH, Audio275956_PlaylistManager.getStatus(app));
		assertEquals("Audio270646/playlist_275956", loaded.id);
		assertEquals("Audio270646", loaded.folder);
		assertEquals(Arrays.asList("C Major", "F Major", "G Major"), titles(loaded));
		// uriAt gives the file name as stored; index 1 is F Major's.
		assertEquals("f_major.wav", loaded.uriAt(1));

		// SAVE writes the current list to the file named in the FILENAME extra.
		Intent save = action(Audio275956_PlaylistManager.class, "SAVE");
		save.putExtra(EXTRA + "FILENAME", "copy.json");
		app.startService(save);
		Host.settle();

		assertEquals(PlaylistStatus.SAVED, Audio275956_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath("copy.json").exists());
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatModeAtTheEnds() {
		Playlist list = threeTracks();

		// With the default modes, neither a track end nor a manual advance moves past the last
		// index, and previous fails at index 0; the index stays where it was.
		list.setCurrentIndex(2);
		assertFalse(list.advance(Playlist.PlayAdvanceReason.TRACK_END));
		assertFalse(list.advance(Playlist.PlayAdvanceReason.MANUAL));
		assertEquals(2, list.currentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.previous());
		assertEquals(0, list.currentIndex());

		// ONE_TRACK replays index 2 when it ends, but a manual advance from the last track still
		// fails; from index 1 it steps on to 2.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(2);
		assertTrue(list.advance(Playlist.PlayAdvanceReason.TRACK_END));
		assertEquals(2, list.currentIndex());
		assertFalse(list.advance(Playlist.PlayAdvanceReason.MANUAL));
		list.setCurrentIndex(1);
		assertTrue(list.advance(Playlist.PlayAdvanceReason.MANUAL));
		assertEquals(2, list.currentIndex());

		// ALL_TRACKS wraps both ways: the end of index 2 goes to 0, and previous from 0 goes back
		// to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.advance(Playlist.PlayAdvanceReason.TRACK_END));
		assertEquals(0, list.currentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.currentIndex());
	}

	@Test
	public void advanceAndPreviousWalkTheShuffledOrderToItsEnds() {
		Playlist list = threeTracks();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(1);
		// The index is set to 1 before shuffling, so the shuffled order opens with track 1, which
		// the walk records first.
		list.shuffle();

		List<Integer> order = new ArrayList<>(Arrays.asList(1));
		// A manual advance walks the shuffled order until it fails at the end; three entries with
		// three distinct values mean every track came exactly once.
		while (list.advance(Playlist.PlayAdvanceReason.MANUAL)) {
			order.add(list.currentIndex());
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
		assertEquals(3, order.size());
		assertEquals(order.get(2).intValue(), list.currentIndex());

		// Walking back retraces the recorded order and stops at its first entry, track 1.
		assertTrue(list.previous());
		assertEquals(order.get(1).intValue(), list.currentIndex());
		assertTrue(list.previous());
		assertFalse(list.previous());
		assertEquals(1, list.currentIndex());

		// With ALL_TRACKS, previous from the start of the order wraps to its last entry, and
		// advance from there wraps back to track 1.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.previous());
		assertEquals(order.get(2).intValue(), list.currentIndex());
		assertTrue(list.advance(Playlist.PlayAdvanceReason.MANUAL));
		assertEquals(1, list.currentIndex());
	}

	private Playlist threeTracks() {
		// Three tracks from the Audio270645 resource arrays, in the same files, titles,
		// descriptions and types order that the EXPAND extras use.
		return new Playlist.PlaylistBuilder(app).withResources(app, R.array.Audio270645_track_files, R.array.Audio270645_track_titles,
				R.array.Audio270645_track_descriptions, R.array.Audio270645_track_types).build();
	}

	/** The empty list a screen hands the manager before EXPAND. */
	private Playlist partial(String key) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Only the key is set, so the built list has no tracks.
		builder.playlistKey = key;
		return builder.build();
	}

	/** Saves Audio270645's list, then sets the file's timestamp as if saved at the given time. */
	private void saveDated(long time) throws Exception {
		Playlist list = threeTracks();
		// PlaylistFile writes the file first, so only its timestamp field is rewritten; opening it
		// again with mode 0 replaces the old contents.
		new Playlist.PlaylistFile(list).save(app, FILE);
		JSONObject json;
		try (FileInputStream in = app.openFileInput(FILE)) {
			json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		json.put("timestamp", time);
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private Intent action(Class<?> manager, String name) {
		// The action name comes from the class name with underscores turned to dots, e.g.
		// Audio270646_PlaylistManager gives
		// com.lanraro.maher.Audio270646.PlaylistManager.action.LOAD.
		String base = manager.getSimpleName().replace('_', '.');
		return new Intent("com.lanraro.maher." + base + ".action." + name, null, app, manager);
	}

	private Intent load(Class<?> manager, String filename) {
		Intent intent = action(manager, "LOAD");
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	/** EXPAND as Audio270646's screen sends it, saving afterwards. */
	private Intent expand(Class<?> manager, String filename) {
		Intent intent = action(manager, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio270646_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio270646_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio270646_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio270646_track_types);
		intent.putExtra(EXTRA + "FILENAME", filename);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	/** Each broadcast the managers sent, as its last name part and its STATUS extra. */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			// Keeps the part of the action after its last dot, e.g. ERROR, followed by the STATUS
			// extra; a missing extra appears as null.
			events.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		return events;
	}

	private String lastEvent() {
		List<String> events = events();
		// Fails with an index error when no broadcast was sent, since index -1 is out of range.
		return events.get(events.size() - 1);
	}

	private static List<String> titles(Playlist list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			titles.add(list.itemAt(i).title);
		}
		return titles;
	}
}
