/*
 * Robolectric tests for the ringtone, notification and alarm entries in a row's menu on the
 * Audio270646 screen, and for what SetRingtoneService leaves behind. setUp resets Host, mounts
 * external storage, installs MediaProvider under the MediaStore authority and registers a
 * receiver. That receiver records the service's RINGTONE_SET and ERROR broadcasts in events. Tests
 * give or refuse the write-settings app op and the storage permission as the system would, then
 * choose a menu entry through Host. They then check the public-directory copy, the row
 * MediaProvider kept, RingtoneManager's default sound, toasts and events.
 */
package com.lanraro.maher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone jobs: a row's "Set as …" entries on Audio270646, with the grants given as the system
 * gives them, and SetRingtoneService's copy, MediaStore entry and default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix of the service's action and extra names; the receiver strips it to get the short
	 * action name.
	 */
	private static final String SERVICE = "com.lanraro.maher.SetRingtoneService.";

	/** The service's broadcasts: RINGTONE_SET, or ERROR with its message. */
	private final List<String> events = new ArrayList<>();

	/** The system's media provider: keeps each inserted row and answers with its uri. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so tests can read what the provider received; onCreate clears it each time setUp
		 * installs the provider, which drops rows from earlier tests.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The uri returned is the insert uri plus the 1-based row count, so the first insert
			// into the external audio uri gives …/1; the default-sound checks rely on this.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		Host.reset();
		// Storage is mounted for every test by default; storageNotMountedGivesItsToast sets it
		// back to unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Host.application().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(SERVICE + "ERROR_MESSAGE");
				// An event is the action without the prefix, plus the ERROR_MESSAGE extra when one
				// is present, e.g. "ERROR java.io.FileNotFoundException…".
				events.add(intent.getAction().substring(SERVICE.length()) + (message != null ? " " + message : ""));
			}
		}, filter);
	}

	/** Write-settings as the system's settings screen leaves it: the app op allowed or errored. */
	private static void canWrite(boolean allowed) {
		Context app = Host.application();
		// Sets the write-settings app op for this app's uid, and the assert confirms that
		// Settings.System.canWrite now gives the same answer.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(app));
	}

	private static void grantAll() {
		canWrite(true);
		// Both grants the entries need, given in advance: the write-settings op and
		// external-storage write.
		shadowOf(Host.application()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void choose(Activity screen, int row, int entry) {
		// Fails the test when the row's menu has no entry with that string.
		assertTrue(Host.chooseFromRowMenu(screen, row, screen.getString(entry)));
	}

	/** Answers the storage permission request the screen made, as the system's permission dialog does. */
	private static void answerStorageRequest(Activity screen, boolean allow) {
		// The screen's request must be the platform's permission-request intent, naming only
		// WRITE_EXTERNAL_STORAGE.
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, names);
		if (allow) {
			// The grant is recorded before the result arrives, as the system does it, so a
			// permission check made while handling the result sees it.
			shadowOf(Host.application()).grantPermissions(names);
		}
		Intent answer = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] { allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// The names and results extras go back through receiveResult, followed by a settle, so any
		// work the answer starts has run before asserting.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
		Host.settle();
	}

	private static File copy(String directory, String name) {
		// Where the service's copy is expected: the public directory for that sound type, under
		// the track's file name.
		return new File(Environment.getExternalStoragePublicDirectory(directory), name);
	}

	private static Uri defaultSound(int type) {
		// Reads the default sound for a type; null means none has been set.
		return RingtoneManager.getActualDefaultRingtoneUri(Host.application(), type);
	}

	/** Saves the list Audio270646 loads at start, with one track of the given type. */
	private static Audio270646 launchWithTrack(String uri, String type) throws Exception {
		// The saved file gives Audio270646 a single track whose uri and type are the arguments.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio270646/playlist_753869_540178_270646", "Chords")
				.addTracks(new String[] { uri }, new String[] { "Track" }, new String[] { "" }, new String[] { type })
				.build();
		new Playlist.PlaylistFile(playlist).save(Host.application(), "Audio270646_playlist.json");
		return Host.launch(Audio270646.class).get();
	}

	@Test
	public void eachEntryCopiesTheAssetAndMakesItTheDefaultForItsType() throws Exception {
		Audio270646 screen = Host.launch(Audio270646.class).get();
		byte[] asset;
		try (InputStream in = Host.application().getAssets().open("Audio270646/c_major.wav")) {
			asset = in.readAllBytes();
		}

		// The first time, the person allows changing system settings and then storage.
		canWrite(false);
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		// The positive button of the dialog shown while write-settings is off leads to the
		// system's manage-write-settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the result comes back, as when a person switches it on in that
		// screen.
		canWrite(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.settle();
		// Storage is asked for only after that, and allowing it lets the first entry finish.
		answerStorageRequest(screen, true);

		// Both grants are now held, so these two entries finish without answering any further
		// request.
		choose(screen, 0, R.string.audio_context_menu_notification_sound);
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);

		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);
		String[] directories = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// Entry i copied the asset into directory i, inserted row i with only flag i true, and
		// made content uri i + 1 the default for type i, e.g. the third, alarm, ends as …/3.
		for (int i = 0; i < 3; i++) {
			File copy = copy(directories[i], "c_major.wav");
			assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
			ContentValues row = MediaProvider.rows.get(i);
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals("C Major", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
			for (String flag : flags) {
				// The flag name is the assert message, so a failure names the wrong column.
				assertEquals(flag, flag.equals(flags[i]), row.getAsBoolean(flag));
			}
			assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1)),
					defaultSound(types[i]));
		}
	}

	@Test
	public void refusedStoragePermissionSetsNothingAndALaterRequestStartsClean() {
		Audio270646 screen = Host.launch(Audio270646.class).get();
		canWrite(true);

		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		// Refusing storage must leave nothing behind: no broadcast, no alarm copy and no default
		// alarm sound.
		answerStorageRequest(screen, false);

		assertTrue(events.isEmpty());
		assertFalse(copy(Environment.DIRECTORY_ALARMS, "c_major.wav").exists());
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

		// Asked again, on another row and entry, only that one is set.
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		answerStorageRequest(screen, true);

		assertEquals(List.of("RINGTONE_SET"), events);
		// Row 1 is F Major, so its copy is f_major.wav.
		assertTrue(copy(Environment.DIRECTORY_NOTIFICATIONS, "f_major.wav").exists());
		assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void liveStreamIsRefusedWithItsToast() throws Exception {
		int port;
		// A loopback socket is opened and closed to get a free port, so no server listens at the
		// track's uri.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		// The track's type is live and its uri points at the closed port.
		Audio270646 screen = launchWithTrack("http://127.0.0.1:" + port + "/;stream.mp3", "live");
		grantAll();

		choose(screen, 0, R.string.audio_context_menu_notification_sound);

		// The toast formats the live-stream refusal string with the notification-sound label.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(events.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void ringtoneEntryIsAbsentWithoutTelephony() {
		TelephonyManager phone = (TelephonyManager) Host.application().getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is set before launch, and the row menu then has no ringtone entry at
		// all.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Audio270646 screen = Host.launch(Audio270646.class).get();

		assertFalse(Host.chooseFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_ringtone)));
	}

	@Test
	public void storageNotMountedGivesItsToast() {
		// Storage is unmounted before launch; with both grants held, the entry shows the
		// no-external-storage toast and no broadcast follows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Audio270646 screen = Host.launch(Audio270646.class).get();
		grantAll();

		choose(screen, 0, R.string.audio_context_menu_alarm_sound);

		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(events.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void missingAssetEndsInErrorWithNothingSet() throws Exception {
		// A track naming an asset that is not packaged, so the service's copy fails when it opens
		// it.
		Audio270646 screen = launchWithTrack("missing.wav", "asset");
		grantAll();

		choose(screen, 0, R.string.audio_context_menu_ringtone);

		assertEquals(1, events.size());
		// The ERROR message begins with the exception's class name, here FileNotFoundException,
		// and nothing is copied, inserted or made the default.
		assertTrue(events.get(0), events.get(0).startsWith("ERROR java.io.FileNotFoundException"));
		assertFalse(copy(Environment.DIRECTORY_RINGTONES, "missing.wav").exists());
		assertTrue(MediaProvider.rows.isEmpty());
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
	}
}
