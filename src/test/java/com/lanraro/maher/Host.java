/*
 * Static test harness that stands in for the Android system under Robolectric. reset() must run
 * first in each test: it clears the service table, routes AsyncTasks into a queue, lets
 * MediaPlayer's shadow read durations from WAV headers, and creates AudioService without an intent
 * so that binding finds it. settle() is the loop the other helpers rely on. It delivers started
 * intents to one service instance per class, runs queued tasks, idles worker loopers and the main
 * looper, and destroys services that stopped themselves, until a whole round does nothing. The
 * screen helpers lay the window out at a fixed size before they read or tap rows.
 */
package com.lanraro.maher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Does the system's part for the app under Robolectric, as a device would: it starts the services
 * that the app starts (one instance each, destroyed when it stops itself), hands AudioService's
 * binder to bindService, runs AsyncTasks and IntentService work to the end, delivers broadcasts,
 * gives MediaPlayer's shadow each source's duration, read from the file's WAV header, and prepares
 * a kept dialog again each time the screen shows it.
 * The README's start command (Start) and the tests use it.
 */
public final class Host {
	/**
	 * One controller per service class; a second start reuses it, as the system keeps a single
	 * instance.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The start id last given to each class, compared with the id the service stops itself with.
	 */
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	/**
	 * Concurrent, because the AsyncTask executor may add tasks from any thread while settle()
	 * polls on the test thread.
	 */
	private static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	/**
	 * The application that reset() last ran for; launch() resets again when Robolectric has made a
	 * new one.
	 */
	private static Application current;
	/**
	 * reset() does not clear it, so ids keep rising across tests and an old stop id cannot match a
	 * new start.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * Activity.showDialog as a device runs it: a dialog kept from an earlier showing is prepared
	 * again (onPrepareDialog) before it shows, where Robolectric prepares only a new one.
	 * Declared in robolectric.properties.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The shadow keeps dialogs by id, so a non-null dialog here was shown before.
			Dialog kept = getDialogById(id);
			if (kept != null) {
				// onPrepareDialog is protected, so it is called by reflection.
				ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
						ClassParameter.from(Dialog.class, kept), ClassParameter.from(Bundle.class, args));
			}
			return super.showDialog(id, args);
		}
	}

	/** Readies the host for a new test: no services, AsyncTasks queued for settle(), media durations. */
	public static void reset() {
		current = application();
		services.clear();
		lastStartIds.clear();
		tasks.clear();
		// AsyncTask bodies go into the queue instead of running, so settle() runs them on the test
		// thread in order.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Turns a file-descriptor source into a key such as "wav:1000:0", from which mediaInfo
		// later parses the duration.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// The stream shares the app's descriptor and must not close it.
				FileChannel channel = new FileInputStream(fd).getChannel();
				byte[] header = new byte[256];
				// A positional read from the offset leaves the descriptor's own position
				// unchanged.
				channel.read(ByteBuffer.wrap(header), offset);
				return "wav:" + wavDuration(header) + ":" + offset;
			} catch (IOException e) {
				// An unreadable header still gives a distinct key. mediaInfo then matches neither
				// prefix, fails to open the key as a file and gives null.
				return "unreadable:" + offset;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// Started with no intent, the service is created and made bindable but gets no
		// onStartCommand.
		startService(AudioService.class, null);
	}

	/** Launches a screen as the launcher does (create, start, resume, visible) and settles. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		// Robolectric gives each test a new application, so comparing it with current resets the
		// host once per test.
		if (current != application()) {
			reset();
		}
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		settle();
		// Laid out after settling so the list's rows exist when a test reads them.
		layout(controller.get());
		return controller;
	}

	/** The running instance of a service, or null when none runs. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		// The map stores each controller under its own class, so the cast matches the type asked
		// for.
		return controller != null ? (T) controller.get() : null;
	}

	/**
	 * Runs everything that is due: started services, AsyncTasks, IntentService workers and the main
	 * thread, until none of them has anything left. Delayed main-thread work waits for advance().
	 */
	public static void settle() {
		ShadowApplication app = shadowOf(application());
		// At most 1000 rounds; work that keeps posting more work ends in the exception below.
		for (int round = 0; round < 1000; round++) {
			boolean busy = false;
			// Delivering can start more services, and this inner loop drains them all before the
			// tasks run.
			for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
				deliver(intent);
				busy = true;
			}
			for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
				task.run();
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// Skips the main looper, which is handled below, and loopers whose thread has
				// ended.
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					try {
						shadowOf(looper).idle();
					} catch (RuntimeException e) {
						// The looper quit while it was idled.
					}
				}
			}
			// An idle main looper leaves busy unchanged, so a round with no real work ends the
			// loop.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			// A stop counts as work, so one more round runs after it.
			busy |= stopFinishedServices();
			if (!busy) {
				return;
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	/** Lets time pass on the main thread (playback, timers), settling along the way. */
	public static void advance(long millis) {
		// Steps of at most 100 ms, so 250 ms runs as 100, 100 and 50, settling after each step so
		// that work a step makes is done before the next one.
		for (long step = 0; step < millis; step += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - step)));
			settle();
		}
	}

	/** Measures and lays out the window at 480 x 800, so that the list has its rows. */
	public static void layout(Activity activity) {
		// EXACTLY specs make the window 480 x 800 whatever its content asks for.
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** The list row at a position, laid out. */
	public static View row(Activity activity, int position) {
		layout(activity);
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Gives null for a position that is not laid out, such as a row below the 800-pixel
		// height.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder != null ? holder.itemView : null;
	}

	/** Taps a list row, as a person would, and settles. */
	public static void tapRow(Activity activity, int position) {
		// A row that is not laid out makes row() give null, and this call then fails with a
		// NullPointerException.
		row(activity, position).performClick();
		settle();
	}

	/**
	 * Long-presses a row, then picks the context menu entry with the given title and settles;
	 * false when the menu has no such entry.
	 */
	public static boolean chooseFromRowMenu(Activity activity, int position, String title) {
		boolean found = pickFromRowMenu(activity, position, title);
		settle();
		return found;
	}

	/**
	 * Long-presses a row and picks the entry with the given title; the main thread runs what the
	 * pick posts, and the background work it starts waits for settle().
	 */
	public static boolean pickFromRowMenu(Activity activity, int position, String title) {
		// The long press shows the context menu as a dialog, and settle() lets it appear before it
		// is read.
		row(activity, position).performLongClick();
		settle();
		// Takes the most recent dialog, so the menu must be the last dialog shown.
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView entries = findList(menu.getWindow().getDecorView());
		for (int i = 0; entries != null && i < entries.getCount(); i++) {
			// Entries are matched by their full text against the title.
			if (title.equals(String.valueOf(entries.getItemAtPosition(i)))) {
				entries.performItemClick(null, i, entries.getItemIdAtPosition(i));
				// Only the main looper is idled, unlike in settle(), so background work the pick
				// starts is left to the caller.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		// Dismissed so that a menu without a match does not stay over the next action.
		menu.dismiss();
		return false;
	}

	/**
	 * Turns the device: the screen is made anew from its saved state and the dialogs it showed
	 * come back, as Activity.restoreManagedDialogs does (Robolectric's showDialog keeps none).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> void rotate(ActivityController<T> controller) throws ReflectiveOperationException {
		// The shadow keeps its dialogs in a private map by id, which is read by reflection.
		Field field = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("dialogForId");
		field.setAccessible(true);
		java.util.List<Integer> showing = new java.util.ArrayList<>();
		((Map<Integer, Dialog>) field.get(shadowOf(controller.get()))).forEach((id, dialog) -> {
			if (dialog.isShowing()) {
				showing.add(id);
			}
		});
		controller.recreate();
		settle();
		for (int id : showing) {
			// The new screen makes each dialog anew through its own onCreateDialog.
			controller.get().showDialog(id);
		}
		settle();
		layout(controller.get());
	}

	/**
	 * Starts the services started so far and lets their workers run on their own threads, without
	 * waiting for them: for work that is cancelled while it runs. settle() waits for it again.
	 */
	public static void startFreely() {
		ShadowApplication app = shadowOf(application());
		// Delivers pending starts first, as settle() does, so any new worker thread exists and has
		// been paused by startService.
		for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
			deliver(intent);
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// An unpaused worker looper runs its messages without waiting for settle() to idle it.
			if (looper != Looper.getMainLooper() && shadowOf(looper).isPaused()) {
				shadowOf(looper).unPause();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Title, rows, track title and times, as the screen shows them. */
	public static String describe(Activity activity) {
		layout(activity);
		StringBuilder text = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Only the rows laid out in the 800-pixel window are listed.
		for (int i = 0; i < list.getChildCount(); i++) {
			text.append("  ").append(texts(list.getChildAt(i)).trim()).append('\n');
		}
		text.append(shown(activity, R.id.track_title)).append("  ")
				.append(shown(activity, R.id.time_current)).append(" / ")
				.append(shown(activity, R.id.time_total));
		return text.toString();
	}

	/** Draws the window into a PNG under target/ and returns the file. */
	public static File screenshot(Activity activity, String name) throws IOException {
		layout(activity);
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A relative path under the working directory; the target folder must already exist, or
		// FileOutputStream throws.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	static Application application() {
		return RuntimeEnvironment.getApplication();
	}

	private static void deliver(Intent intent) {
		try {
			// Only explicit intents can be delivered; an intent without a component fails here
			// with a NullPointerException.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			startService(type.asSubclass(Service.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void startService(Class<? extends Service> type, Intent intent) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// Loopers that exist before create() are remembered, so only the ones the new service
			// makes get paused.
			java.util.Collection<Looper> before = new java.util.ArrayList<>(ShadowLooper.getAllLoopers());
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
			// A worker thread that the service made (IntentService) runs only when settle() idles it,
			// after every intent started so far is delivered: a CANCEL then meets the work pending.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (!before.contains(looper)) {
					shadowOf(looper).pause();
				}
			}
			// The binder is registered once, at creation, so bindService hands out the same binder
			// while the service lives.
			if (type == AudioService.class) {
				shadowOf(application()).setComponentNameAndServiceForBindService(
						new ComponentName(application(), type), controller.get().onBind(intent));
			}
		}
		// A null intent, which reset() passes, creates the service without a start, so no start id
		// is kept for it.
		if (intent != null) {
			// Ids are shared by all classes. For example, starts of A, B, A get ids 1, 2 and 3,
			// and A counts as done only when it stops with 3.
			lastStartIds.put(type, ++startId);
			controller.get().onStartCommand(intent, 0, startId);
		}
	}

	private static boolean stopFinishedServices() {
		boolean stopped = false;
		// Iterates over a copy, because destroying a service removes its entry from the map.
		for (Class<?> type : new java.util.ArrayList<>(services.keySet())) {
			Service service = services.get(type).get();
			Integer last = lastStartIds.get(type);
			// A service is done when it called stopSelf(), or when the id it stopped with is the
			// last one it was given. An IntentService that stops with an older id therefore keeps
			// running.
			boolean done = shadowOf(service).isStoppedBySelf()
					|| (last != null && (shadowOf(service).getStopSelfId() == last
							|| shadowOf(service).getStopSelfResultId() == last));
			// AudioService is never destroyed here, since its binder was registered at reset().
			if (done && type != AudioService.class) {
				services.remove(type).destroy();
				stopped = true;
			}
		}
		return stopped;
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String name = sourceName(source);
		try {
			if (name.startsWith("wav:")) {
				// Keys from the descriptor transform carry the duration, so "wav:2500:44" gives
				// 2500 ms.
				return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.split(":")[1]), 0);
			}
			byte[] header = new byte[256];
			// Other sources are opened from the network when they start with http, or as a file
			// path otherwise; only the first 256 bytes are used.
			try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
				in.readNBytes(header, 0, header.length);
			}
			return new ShadowMediaPlayer.MediaInfo(wavDuration(header), 0);
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** Milliseconds of sound that a WAV header announces; IOException when it is no WAV header. */
	static int wavDuration(byte[] header) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		// Checks the RIFF and WAVE tags at bytes 0 and 8 before walking the chunks from byte 12.
		if (header.length < 12 || !"RIFF".equals(new String(header, 0, 4)) || !"WAVE".equals(new String(header, 8, 4))) {
			throw new IOException("not a WAV file");
		}
		int byteRate = 0;
		// Each chunk is a 4-byte name and a 4-byte little-endian size followed by its body, so the
		// next chunk starts 8 + size bytes further on.
		for (int at = 12; at + 8 <= header.length; at += 8 + buffer.getInt(at + 4)) {
			String chunk = new String(header, at, 4);
			if ("fmt ".equals(chunk)) {
				// The byte rate lies 8 bytes into the fmt body, at offset 16 from the start of the
				// chunk.
				byteRate = buffer.getInt(at + 16);
			} else if ("data".equals(chunk) && byteRate > 0) {
				// For example, a data size of 88200 at 44100 bytes per second gives 2000 ms. The
				// long arithmetic keeps size times 1000 from overflowing. A data chunk met before
				// fmt is skipped.
				return (int) (buffer.getInt(at + 4) * 1000L / byteRate);
			}
		}
		// Also reached when the data chunk lies beyond the 256 bytes read.
		throw new IOException("no WAV data chunk");
	}

	private static String sourceName(DataSource source) {
		try {
			// The source text is a private field of DataSource, read by reflection.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Searches depth-first and returns the first ListView found.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Joins the text of every TextView in child order, each followed by a space.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private static String shown(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// An id that the screen does not have gives an empty string.
		return view != null ? String.valueOf(view.getText()) : "";
	}
}
