/*
 * Robolectric tests that drive the two track-list screens, Audio270645 and Audio270646, through
 * Host and check the one AudioService they share. Each test starts from Host.reset and the service
 * fetched in start. It launches a screen, taps a row and moves the clock with Host.advance. It
 * then asserts on the text Host.describe builds, the service's position and state, toasts or
 * started intents. The helpers wrap view clicks with a settle, send synthetic touch events, read
 * the shared text and check the described text.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The playback jobs, run from the launcher through Host on both screens, then the rules
 * they rest on. Tracks (WAV assets): Audio270645 Low 2 s, Middle 3 s, High 4 s; Audio270646
 * C Major 2 s, F Major 3 s, G Major 4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The AudioService from Host, read directly for position, state and now-playing text; it is
	 * fetched again in start after every Host.reset.
	 */
	private AudioService service;

	@Before
	public void start() {
		// Host.reset must run before Host.service, so the field holds the service of the reset
		// Host and not one from an earlier test.
		Host.reset();
		service = Host.service(AudioService.class);
	}

	@Test
	public void tappingARowPlaysItOnBothScreens() {
		Activity tones = Host.launch(Audio270645.class).get();
		Host.tapRow(tones, 1);
		// 1200 ms into the track the controls show 0:01, so they count whole seconds; another 1000
		// ms below reaches 2200 ms, shown as 0:02 of Middle Tone's 3 s.
		Host.advance(1200);

		// Row 1 is Middle Tone, so the total reads 0:03; assertShows accepts the row text anywhere
		// but needs the controls text at the very end of the description.
		assertShows(tones, "Middle Tone Playing", "Middle Tone  0:01 / 0:03");
		Host.advance(1000);
		assertShows(tones, "Middle Tone Playing", "Middle Tone  0:02 / 0:03");

		Activity chords = Host.launch(Audio270646.class).get();
		// Row 2 of the chords list is G Major, 4 s long, played through the same service the tones
		// screen used.
		Host.tapRow(chords, 2);
		Host.advance(1200);

		assertShows(chords, "G Major Playing", "G Major  0:01 / 0:04");
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		Activity screen = Host.launch(Audio270646.class).get();
		Host.tapRow(screen, 2);
		Host.advance(1200);

		click(screen, R.id.pause);
		// The position is taken right after the pause and must still be the same after the next
		// second of clock time.
		int pausedAt = service.getPosition();
		View time = screen.findViewById(R.id.time_current);
		Host.advance(500);
		// The current-time view is read 500 ms after the pause and again at 1000 ms; a blink means
		// the two visibilities differ.
		int first = time.getVisibility();
		Host.advance(500);

		assertNotEquals(first, time.getVisibility());
		assertEquals(pausedAt, service.getPosition());
		assertShows(screen, "G Major Paused", "G Major  0:01 / 0:04");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(screen, R.id.play);
		Host.advance(1000);

		assertEquals(View.VISIBLE, time.getVisibility());
		// After play and 1000 ms the position must be at least 1000 ms past the paused one, e.g.
		// paused near 1200 gives 2200 or more, shown as 0:02.
		assertTrue(service.getPosition() >= pausedAt + 1000);
		assertShows(screen, "G Major Playing", "G Major  0:02 / 0:04");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextPreviousAndStopFromTheMenu() {
		Activity screen = Host.launch(Audio270645.class).get();
		Host.tapRow(screen, 0);

		// No clock advance follows the tap, so next and prev are checked at 0:00 against each
		// track's length: Middle 0:03, then Low 0:02.
		click(screen, R.id.next);
		assertShows(screen, "Middle Tone Playing", "Middle Tone  0:00 / 0:03");

		click(screen, R.id.prev);
		assertShows(screen, "Low Tone Playing", "Low Tone  0:00 / 0:02");

		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.settle();

		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Stopped keeps the row text, but the controls show no title, only the two spaces before a
		// time of 0:00 out of Low Tone's 0:02.
		assertShows(screen, "Low Tone Stopped", "  0:00 / 0:02");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		Activity screen = Host.launch(Audio270646.class).get();
		Host.tapRow(screen, 2);
		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Layout runs before the sizes below are read, so the bar has a measured width and height
		// for the touch points.
		Host.layout(screen);

		// A finger goes down on the bar and is lifted at three quarters of its width (3 s of 4).
		float y = bar.getHeight() / 2f;
		// x lies three quarters along the track between the paddings; of 4 s that is 3000 ms,
		// which the service must reach within 100 ms.
		float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		// The finger goes down one pixel past the left padding, so the seek comes from the move
		// and the lift.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y);
		touch(bar, MotionEvent.ACTION_MOVE, x, y);
		touch(bar, MotionEvent.ACTION_UP, x, y);
		Host.settle();

		assertTrue(String.valueOf(service.getPosition()), Math.abs(service.getPosition() - 3000) < 100);
		assertShows(screen, "G Major Playing", "G Major  0:03 / 0:04");
	}

	@Test
	public void shuffleAndRepeatButtonsToastAndChangeWhatPlaysNext() {
		Activity screen = Host.launch(Audio270645.class).get();
		Host.tapRow(screen, 2);

		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		// High Tone lasts 4 s, so 4500 ms runs past its end; with repeat on it restarts, and the
		// controls show 0:00.
		Host.advance(4500);
		// The finished track plays again.
		assertShows(screen, "High Tone Playing", "High Tone  0:00 / 0:04");

		// In order, nothing follows the last track; shuffled, the current track opens the new
		// order, so another track follows it.
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.next);

		String shown = Host.describe(screen);
		// The shuffled order is random, so either of the other two titles may come after High
		// Tone.
		assertTrue(shown, shown.contains("Low Tone Playing") || shown.contains("Middle Tone Playing"));
	}

	@Test
	public void shareFromTheMenuAndFromARowSendsListeningTo() {
		Activity chords = Host.launch(Audio270646.class).get();
		Host.tapRow(chords, 1);
		shadowOf(chords).clickMenuItem(R.id.share);

		assertEquals("Listening to F Major", sharedText(chords));

		Activity tones = Host.launch(Audio270645.class).get();
		// chooseFromRowMenu reports whether row 2's menu had an entry with that text; the share
		// then names High Tone.
		assertTrue(Host.chooseFromRowMenu(tones, 2, "Share"));

		assertEquals("Listening to High Tone", sharedText(tones));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		Activity screen = Host.launch(Audio270645.class).get();
		Host.tapRow(screen, 0);
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);

		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterTheLastTrackTheRepeatModeDecides() {
		Activity screen = Host.launch(Audio270646.class).get();
		// Each mode is set before the last row, G Major (4 s), is played past its end: off stops
		// on it, single replays it, and all wraps to C Major.
		int[] modes = { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all };
		String[] after = { "G Major Stopped", "G Major Playing", "C Major Playing" };

		for (int i = 0; i < modes.length; i++) {
			shadowOf(screen).clickMenuItem(modes[i]);
			Host.tapRow(screen, 2);
			Host.advance(4500);

			String shown = Host.describe(screen);
			assertTrue(shown, shown.contains(after[i]));
		}
		// The last pass used repeat-all, so the service is still playing.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void anUnplayableSourceEndsInErrorWithItsMessageThenStopped() {
		Activity screen = Host.launch(Audio270645.class).get();
		// A one-track list naming an asset that does not exist; the four arrays give the file,
		// title, description and type of each track.
		Playlist broken = new Playlist.PlaylistBuilder("Audio270645/playlist_753869_540178_270645", "Tones")
				.addTracks(new String[] { "missing.wav" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" })
				.build();
		service.setPlaylist(broken);
		// The play intent goes straight to the service, with the track index extra picking the
		// list's only track.
		Intent play = new Intent(service.getPlayAction(), null, screen, AudioService.class);
		screen.startService(play.putExtra("com.lanraro.maher.extra.TRACK_INDEX", 0));
		Host.settle();

		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertFalse(service.hasTrack());
		// The screen's title keeps the ERROR message, so the Stopped state came before it.
		String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
		assertTrue(title, title.contains("missing.wav"));
	}

	@Test
	public void anotherListsPlaybackLeavesThisScreenUnchanged() {
		ActivityController<Audio270645> tones = Host.launch(Audio270645.class);
		Host.tapRow(tones.get(), 0);
		// The tones screen is paused and stopped while its playback carries on in the service.
		tones.pause().stop();
		Activity chords = Host.launch(Audio270646.class).get();
		String before = Host.describe(chords);

		// The other list plays on to its end: Low, Middle and High Tone, then Stopped.
		Host.advance(2500);
		// At 2500 ms Low Tone (2 s) is over and Middle Tone plays.
		assertEquals("Middle Tone", service.getNowPlayingText());
		// 8000 ms more reaches 10500 ms, past the 2 + 3 + 4 = 9 s of the whole list.
		Host.advance(8000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// The chords screen must describe itself exactly as it did before the other list played
		// and stopped.
		assertEquals(before, Host.describe(chords));
	}

	/**
	 * Clicks the view with the given id and settles, so work the click queued has run before the
	 * caller asserts.
	 */
	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time both take the current uptime, and each event is recycled once
		// it has been dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static String sharedText(Activity screen) {
		// Takes the next activity the screen started and checks that it is a send intent before
		// returning its text extra.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * The row text may appear anywhere in Host's description, while the controls text must end it,
	 * so a stale time earlier in the text cannot pass.
	 */
	private static void assertShows(Activity screen, String row, String controls) {
		String shown = Host.describe(screen);
		assertTrue(shown, shown.contains(row));
		assertTrue(shown, shown.endsWith(controls));
	}
}
