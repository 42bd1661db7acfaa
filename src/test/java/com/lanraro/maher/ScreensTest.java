/*
 * Robolectric tests that launch the two screens through Host and check what they show, what the
 * playlist manager broadcasts and what survives a restart. Before each test, Host is reset and a
 * receiver is registered that records each playlist broadcast in events as "NAME STATUS", in the
 * order it arrived. The tests then check those entries by position. close() tears a screen down
 * and settles before the next launch, so the second start sees what the first one stored.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen jobs, run from the launcher through Host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Every action the receiver listens for starts with this prefix. onReceive cuts it off, so
	 * events hold only the short name.
	 */
	private static final String BROADCAST = "com.lanraro.maher.Audio270646.PlaylistManager.broadcast.";

	/** The playlist manager's broadcasts, each with the status it reports or, lacking one, the stored status. */
	private final List<String> events = new ArrayList<>();

	@Before
	public void listen() {
		// Host is reset before the receiver is registered, so every broadcast from this test's
		// launches reaches the receiver. JUnit gives each test a new instance, so events always
		// starts empty.
		Host.reset();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		// A filter matches an intent only if the filter lists every category the intent carries.
		// Adding the default category lets such broadcasts match, and broadcasts with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Host.application().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.STATUS");
				// A broadcast without the status extra is recorded with the status the manager has
				// stored at that moment, through getStatus(...).name().
				if (status == null) {
					status = Audio270646_PlaylistManager.getStatus(Host.application()).name();
				}
				// For example, BROADCAST + "PLAYLIST_LOADED" with status FRESH is recorded as
				// "PLAYLIST_LOADED FRESH".
				events.add(intent.getAction().substring(BROADCAST.length()) + " " + status);
			}
		}, filter);
	}

	@Test
	public void audio270645OpensAndListsItsTracks() {
		Activity screen = Host.launch(Audio270645.class).get();

		String shown = Host.describe(screen);
		assertTrue(shown, shown.contains("Low Tone"));
		assertTrue(shown, shown.contains("Middle Tone"));
		assertTrue(shown, shown.contains("High Tone"));
	}

	@Test
	public void audio270646ExpandsAndSavesOnFirstStartAndLoadsTheSavedListNext() {
		ActivityController<Audio270646> first = Host.launch(Audio270646.class);

		// On a first start nothing is stored, so the first broadcast must report NOT_FOUND. The
		// save comes later, so it is only looked for anywhere in the list.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", events.get(0));
		assertTrue(events.toString(), events.contains("PLAYLIST_SAVED SAVED"));
		assertShowsChords(first.get());

		close(first);
		// Clearing after close makes get(0) the second start's first broadcast.
		events.clear();
		Audio270646 next = Host.launch(Audio270646.class).get();

		assertEquals("PLAYLIST_LOADED FRESH", events.get(0));
		assertShowsChords(next);
	}

	@Test
	public void refreshExpandsAgainWithItsSpinner() {
		Audio270646 screen = Host.launch(Audio270646.class).get();
		Menu menu = shadowOf(screen).getOptionsMenu();
		events.clear();

		menu.performIdentifierAction(R.id.refresh, 0);
		// While the refresh runs, the refresh item's action view is a ProgressBar. After settling
		// it is null again.
		assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);

		Host.settle();
		assertTrue(events.toString(), events.get(0).startsWith("PLAYLIST_EXPANDED"));
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertShowsChords(screen);
	}

	@Test
	public void chosenShuffleAndRepeatModesComeBackOnTheNextStart() {
		ActivityController<Audio270646> first = Host.launch(Audio270646.class);
		Menu menu = shadowOf(first.get()).getOptionsMenu();
		menu.findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		menu.findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
		// The chosen modes are settled before the screen closes, so the next start can find them.
		Host.settle();
		close(first);

		Audio270646 next = Host.launch(Audio270646.class).get();
		menu = shadowOf(next).getOptionsMenu();

		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// The modes are checked on the service's playing playlist as well as on the menu.
		Playlist playing = Host.service(AudioService.class).getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
	}

	private static void close(ActivityController<?> screen) {
		// The lifecycle is stepped in its usual order, pause, stop and then destroy. Settling
		// afterwards lets teardown work finish before anything else runs.
		screen.pause().stop().destroy();
		Host.settle();
	}

	private static void assertShowsChords(Activity screen) {
		String shown = Host.describe(screen);
		assertTrue(shown, shown.contains("C Major"));
		assertTrue(shown, shown.contains("F Major"));
		assertTrue(shown, shown.contains("G Major"));
	}
}
