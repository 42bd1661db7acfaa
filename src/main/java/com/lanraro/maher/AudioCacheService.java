/*
 * Keeps an in-memory audio cache map, serves AudioCacheHandle queries by delegating to it, and
 * runs downloads, deletions, saves and loads by starting FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or a DeleteFileTask. Results come back asynchronously: three inner receivers,
 * registered in onCreate and unregistered in onDestroy, take the worker broadcasts, update the map
 * and re-broadcast them under AudioCache actions. The saving, loading, loaded and pending
 * file-name fields are shared between the starter methods and the receivers. switchCache relies on
 * that order: the current cache is saved first, and the saver's result triggers loading of the
 * pending file.
 */
package com.lanraro.maher;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanraro.maher.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Works both as a started service, driven by actions in onStartCommand, and as a bound one,
 * through onBind, so clients can call the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheHandle {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Starts as a fresh AudioCacheMap, is replaced by the map that AudioCacheLoader sends back,
	 * and is set to null in onDestroy; every delegating method checks for null because of that
	 * last step.
	 */
	private AudioCacheHandle cache;
	private StatusListener listener;
	/**
	 * saving and savingFileName are set by saveCache and cleared when any saver result for that
	 * name arrives; an empty name means no save is in flight.
	 */
	private boolean saving;
	private String savingFileName;
	/**
	 * loading and loadingFileName mirror the saving pair for AudioCacheLoader; only a loader
	 * broadcast whose FILENAME equals loadingFileName is acted on.
	 */
	private boolean loading;
	private String loadingFileName;
	/**
	 * Set only when a LOADED result is accepted; empty means no cache file has been loaded yet,
	 * which switchCache treats as first-time setup, and it is the name onDestroy saves to.
	 */
	private String loadedFileName;
	/**
	 * Cache file to load once the save started by switchCache finishes; empty means no switch is
	 * waiting.
	 */
	private String pendingFileName;

	// Handler created on the thread that constructs the service
	private final Handler handler;

	/**
	 * Empty strings stand for "no file" throughout, so later checks test length rather than null.
	 */
	public AudioCacheService() {
		super();

		this.saverReceiver = null;
		this.loaderReceiver = null;
		this.saving = false;
		this.savingFileName = "";
		this.loading = false;
		this.loadingFileName = "";
		this.loadedFileName = "";
		this.pendingFileName = "";
		this.downloaderReceiver = null;
		this.listener = null;
		this.cache = new AudioCacheMap();
		this.handler = new Handler();
	}

	/**
	 * Sends the whole map as a parcelable extra, so the cast requires cache to be an
	 * AudioCacheMap. A repeat call with the name already being saved is ignored. For example,
	 * saveCache("a.dat") twice before the saver replies starts one save. A different name starts
	 * another save and replaces savingFileName, so the earlier save's result no longer matches and
	 * is ignored.
	 */
	private void saveCache(final String fileName) {
		if ((fileName != null && fileName.length() > 0) && this.cache != null
				&& !fileName.equals(this.savingFileName)) {
			// Start IntentService to save the cache
			final Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.lanraro.maher.extra.AUDIO_CACHE",
					(AudioCacheMap) this.cache);
			saver.putExtra("com.lanraro.maher.extra.FILENAME", fileName);
			this.saving = true;
			this.savingFileName = fileName;
			this.startService(saver);
		}
	}

	/**
	 * Like the other AudioCacheHandle overrides below, forwards to the map and falls back to an
	 * empty value once onDestroy has nulled it.
	 */
	@Override
	public final CacheItem getItem(final String url) {
		if (this.cache != null) {
			return this.cache.getItem(url);
		}

		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (this.cache != null) {
			return this.cache.getCacheDirectory();
		}

		return "";
	}

	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setSize(final String url, final int size) {
		if (this.cache != null) {
			this.cache.setSize(url, size);
		}
	}

	@Override
	public final void setSizeAndStatus(final String url, final int size,
			final CacheState status) {
		if (this.cache != null) {
			this.cache.setSizeAndStatus(url, size, status);
		}
	}

	@Override
	public final void setStatus(final String url, final CacheState status) {
		if (this.cache != null) {
			this.cache.setStatus(url, status);
		}
	}

	@Override
	public final void setPath(final String url, final String fileName) {
		if (this.cache != null) {
			this.cache.setPath(url, fileName);
		}
	}

	@Override
	public final void setDownloaded(final String url, final boolean value) {
		if (this.cache != null) {
			this.cache.setDownloaded(url, value);
		}
	}

	/**
	 * Returns true in two cases: the file is already on disk, in which case ALREADY_IN_CACHE is
	 * broadcast at once, or a FileDownloader was started. It returns false for a null or empty
	 * URI, a destroyed cache, or unavailable storage. A true result from a started download says
	 * nothing about its outcome, which arrives later at FileDownloaderReceiver.
	 */
	public final boolean startDownload(final String fromUri,
			final boolean overwrite, final boolean autoplay) {
		boolean success = true;

		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			// Unless overwriting, reuse a file that is already in the cache
			if (!overwrite && this.cache.isCached(fromUri)) {
				final String filePath = this.cache.getFilePath(fromUri);
				final File file = new File(filePath);

				// If the map says cached but the file has vanished, control falls through and the
				// file is downloaded again under a newly generated name.
				if (file.exists()) {
					// File has already been downloaded
					// Update status
					this.cache.setStatus(fromUri, CacheItem.CacheState.READY);

					// Broadcast that the file is already cached
					final Intent intent = new Intent();
					intent.setAction("com.lanraro.maher.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Include URI of pre-existing file, and its path
					intent.putExtra("com.lanraro.maher.extra.FROM_URI",
							fromUri);
					intent.putExtra("com.lanraro.maher.extra.TO_PATH",
							filePath);
					intent.putExtra("com.lanraro.maher.extra.AUTOPLAY",
							autoplay);

					this.sendBroadcast(intent);
					return success;
				}
			}

			// Marks the item QUEUED before the downloader starts, so that cancelDownload made in
			// the meantime sees QUEUED and does nothing.
			if (CachePolicy.isStorageAvailable()) {
				// Set cache item status
				this.cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// Create cache directory if necessary
				final File directory = new File(this.cache
						.getCacheDirectory());
				// Any missing parent directories are created; an existing directory is left as it
				// is.
				directory.mkdirs();

				// Generate filename
				final String fileName = this.cache
						.generateFileName(fromUri);
				// Generate fully qualified path in application's cache
				// subdirectory
				this.cache.setPath(fromUri, fileName);

				// Start IntentService to handle download
				final Intent downloader = new Intent(this,
						FileDownloader.class);
				downloader.putExtra("com.lanraro.maher.extra.FROM_URI",
						fromUri);
				// getFilePath runs after setPath, so the downloader receives the path just
				// generated for this URI, not an older one.
				downloader.putExtra("com.lanraro.maher.extra.TO_PATH",
						this.cache.getFilePath(fromUri));
				downloader.putExtra(
						"com.lanraro.maher.extra.ACCEPT_HEADER",
						"audio/*");
				downloader.putExtra(
						"com.lanraro.maher.extra.AUTOPLAY", autoplay);
				downloader.putExtra(
						"com.lanraro.maher.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloader
						.putStringArrayListExtra(
								"com.lanraro.maher.extra.UNACCEPTABLE_MIME_TYPES",
								unacceptableMimeTypes);
				this.startService(downloader);
				return success;
			}
		}

		return false;
	}

	/**
	 * Generic failure broadcast with an empty FILE extra. It is used when no message is available:
	 * a download error without text, and any saver or loader error.
	 */
	final void notifyError() {
		final Intent intent = new Intent();

		// Prepare error notification
		intent.setAction("com.lanraro.maher.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanraro.maher.extra.FILE", "");

		// Broadcast error
		this.sendBroadcast(intent);
	}

	/**
	 * Sends the state as its enum name string. It is called through the StatusListener that
	 * onCreate and the loader receiver install on the map.
	 */
	final void notifyStatusChange(final String fromUri,
			final CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.lanraro.maher.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanraro.maher.extra.STATUS", status.name());
		intent.putExtra("com.lanraro.maher.extra.FILE", fromUri);
		this.sendBroadcast(intent);
	}

	@Override
	public final boolean containsItem(final String url) {
		if (this.cache != null) {
			return this.cache.containsItem(url);
		}

		return false;
	}

	@Override
	public final boolean isCached(final String url) {
		if (this.cache != null) {
			return this.cache.isCached(url);
		}

		return false;
	}

	@Override
	public final CacheState getStatus(final String url) {
		if (this.cache != null) {
			return this.cache.getStatus(url);
		}

		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(final String url) {
		if (this.cache != null) {
			return this.cache.getFilePath(url);
		}

		return "";
	}

	@Override
	public final String getFileName(final String url) {
		if (this.cache != null) {
			return this.cache.getFileName(url);
		}

		return "";
	}

	@Override
	public final String generateFileName(final String fromUri) {
		if (this.cache != null) {
			return this.cache.generateFileName(fromUri);
		}

		return "";
	}

	/**
	 * Same guard as saveCache, keyed on loadingFileName. If the file being loaded is the pending
	 * one, the pending name is cleared here so that a later saver result does not start the same
	 * load again.
	 */
	final void loadCache(final String fileName) {
		if ((fileName != null && fileName.length() > 0) && this.cache != null
				&& !fileName.equals(this.loadingFileName)) {
			// Start IntentService to load the cache
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.lanraro.maher.extra.FILENAME", fileName);
			this.loading = true;
			this.loadingFileName = fileName;
			this.startService(loader);
			if (fileName.equals(this.pendingFileName)) {
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * fileName must be non-null, since its length is read first. There are three cases: nothing
	 * loaded, so load now; a different file, so save the current one and defer the load; the same
	 * file, so drop any pending switch. For example, with "a.dat" loaded, switchCache("b.dat")
	 * sets pending to "b.dat" and saves "a.dat". When the saver reports SAVED, CANCELLED or ERROR
	 * for "a.dat", the receiver calls loadCache("b.dat").
	 */
	public final void switchCache(final String fileName) {
		if (fileName.length() > 0) {
			// Persist the current cache to its file first, if one is loaded,
			// and keep fileName as pendingFileName until that is done.
			if (this.loadedFileName == null
					|| this.loadedFileName.length() == 0) {
				// No cache loaded, must be initializing, load cache now
				this.loadCache(fileName);
			} else if (!fileName.equals(this.loadedFileName)) {
				// Prepare to load (and set as current) the cache fileName after
				// persisting the current one to its file, if necessary.
				this.pendingFileName = fileName;
				// The deferred load is started by AudioCacheSaverReceiver, whatever the outcome of
				// this save.
				this.saveCache(this.loadedFileName);
			} else {
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * Sends CANCEL to FileDownloader only when the item is DOWNLOADING; for QUEUED or any other
	 * state, nothing is sent. A successful cancel comes back as a CANCELLED broadcast, which sets
	 * the item's state to CANCELLED.
	 */
	public final void cancelDownload(final String fromUri) {
		if (this.cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheState status = this.cache.getStatus(fromUri);

			// Ask FileDownloader to cancel a running download
			if (status != CacheState.QUEUED) {
				if (status == CacheState.DOWNLOADING) {
					final Intent cancel = new Intent(
							"com.lanraro.maher.FileDownloader.action.CANCEL", null,
							this.getApplicationContext(), FileDownloader.class);
					cancel.putExtra("com.lanraro.maher.extra.FROM_URI",
							fromUri);
					this.startService(cancel);
				}
			}
		}
	}

	/**
	 * Returns false when the URI is empty, the cache is gone, storage is unavailable or the item
	 * is not cached. Otherwise it returns true before any deletion has happened, and the outcome
	 * is broadcast later as DELETED or ERROR. If the file is already missing, the model is reset
	 * synchronously and no broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean success = true;

		if (this.cache != null && fromUri != null && fromUri.length() > 0
				&& CachePolicy.isStorageAvailable() && this.cache.isCached(fromUri)) {
			final String path = this.cache.getFilePath(fromUri);

			if (path != null && path.length() > 0) {
				final File file = new File(path);

				if (file.exists()) {
					// The file is deleted by the task, not on the calling thread; onComplete
					// receives whether the deletion succeeded.
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

						@Override
						public final void onComplete(boolean deleted) {
							// After deletion the item stays in the map, marked not downloaded with
							// state READY, so a new startDownload goes to the download path.
							if (deleted) {
								// Update model
								AudioCacheService.this.cache.setDownloaded(
										fromUri, false);
								AudioCacheService.this.cache.setStatus(
										fromUri, CacheState.READY);

								// Notify listeners
								AudioCacheService.this.notifyDeletedItem(
										fromUri, path);
							} else {
								// The user-facing message is built from a string resource with the
								// file path filled in.
								final String error = AudioCacheService.this
										.getString(
												R.string.unable_to_delete_file,
												path);

								// Notify listeners
								AudioCacheService.this.notifyDeletionError(
										fromUri, error);
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, update model
					this.cache.setDownloaded(fromUri, false);
					// Reset status
					this.cache.setStatus(fromUri, CacheState.READY);
				}
			}
		} else {
			success = false;
		}

		return success;
	}

	private void notifyDeletedItem(final String fromUri, final String path) {
		// Broadcast deleted response
		final Intent response = new Intent();
		response.setAction("com.lanraro.maher.AudioCache.broadcast.DELETED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.lanraro.maher.extra.FROM_URI", fromUri);
		response.putExtra("com.lanraro.maher.extra.TO_PATH", path);
		this.sendBroadcast(response);
	}

	/**
	 * Uses the same ERROR action as notifyError but fills in both the message and the URI, so
	 * receivers can tell which item failed.
	 */
	private void notifyDeletionError(final String fromUri,
			final String message) {
		// Broadcast error response
		final Intent response = new Intent();
		response.setAction("com.lanraro.maher.AudioCache.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.lanraro.maher.extra.ERROR_MESSAGE", message);
		response.putExtra("com.lanraro.maher.extra.FILE", fromUri);
		this.sendBroadcast(response);
	}

	/**
	 * Shared by the saver and loader receivers when their work is cancelled; FILENAME carries the
	 * cache file name.
	 */
	final void notifyCancelled(final String fileName) {
		final Intent response = new Intent();

		// Prepare cancellation message notification
		response.setAction("com.lanraro.maher.AudioCache.broadcast.CANCELLED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.lanraro.maher.extra.FILENAME", fileName);

		// Broadcast cancellation
		this.sendBroadcast(response);
	}

	/**
	 * Each bind returns a new ServiceBinder around this instance.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * On API 33 and later, the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; lower levels use the two-argument registration.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver,
			final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		// Replaces a missing map or the shared AudioCacheMap.EMPTY instance, so the listener
		// installed below goes on a map owned by this service.
		if ((this.cache == null) || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}

		/*
		 * Implement listener to receive status updates
		 */
		final StatusListener statusListener = new StatusListener() {
			@Override
			public final void setStatus(final String url,
					final CacheState status) {
				// Broadcast the status change
				AudioCacheService.this.notifyStatusChange(url, status);
				// Notify listeners
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.setStatus(url, status);
				}
			}
		};
		this.cache.setListener(statusListener);

		// Each receiver is created and registered only when its field is null, so repeated
		// onCreate calls do not register it twice.
		if (this.downloaderReceiver == null) {
			// Register listener for results from FileDownloader
			final IntentFilter filter = new IntentFilter(
					"com.lanraro.maher.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanraro.maher.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanraro.maher.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanraro.maher.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.registerAppReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			// Register listener for results from AudioCacheSaver
			final IntentFilter filter = new IntentFilter(
					"com.lanraro.maher.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanraro.maher.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanraro.maher.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();

			if (this.saverReceiver != null) {
				this.registerAppReceiver(this.saverReceiver, filter);
				// A fresh saver receiver cannot match an older save's result, so any in-flight
				// save state is reset.
				this.saving = false;
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			// Register listener for results from AudioCacheLoader
			final IntentFilter filter = new IntentFilter(
					"com.lanraro.maher.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanraro.maher.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanraro.maher.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if (this.loaderReceiver != null) {
				this.registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so the save started below runs without a receiver here for
	 * its result. Because savingFileName was just cleared, saveCache's duplicate check cannot
	 * block that save. The save must be started before cache is nulled, or saveCache's guard would
	 * skip it. An empty loadedFileName means nothing is saved.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}

		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}

		// Persist the currently loaded cache to its file
		this.saveCache(this.loadedFileName);

		if (this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	/**
	 * START and SET_ITEM do no work beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
	 * back to a default file name when FILENAME is missing or empty. DOWNLOAD and DELETE read the
	 * URI and flags from extras and call the public methods.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		final String action = intent.getAction();

		if (action.equals("com.lanraro.maher.AudioCache.action.START")) {
			// Nothing to do here
		} else if (action.equals("com.lanraro.maher.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent
					.getStringExtra("com.lanraro.maher.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.lanraro.maher_cache.dat";
			}
			this.saveCache(fileName);
		} else if (action
				.equals("com.lanraro.maher.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent
					.getStringExtra("com.lanraro.maher.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.lanraro.maher_cache.dat";
			}
			this.loadCache(fileName);
		} else if (action
				.equals("com.lanraro.maher.AudioCache.action.SET_ITEM")) {
			// Nothing to do here
		} else if (action
				.equals("com.lanraro.maher.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent
					.getStringExtra("com.lanraro.maher.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.lanraro.maher.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra(
					"com.lanraro.maher.extra.AUTOPLAY", false);

			this.startDownload(fromUri, overwrite, autoplay);
		} else if (action
				.equals("com.lanraro.maher.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("com.lanraro.maher.extra.FROM_URI");
			this.deleteCachedFile(fromUri);
		}

		// Don't restart the service after process death
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Every branch ignores URIs the current map does not contain, for example downloads that were
	 * started before a different cache file was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.lanraro.maher.FileDownloader.broadcast.DOWNLOADING"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanraro.maher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& AudioCacheService.this.cache.containsItem(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.lanraro.maher.extra.TO_PATH");

					// Setting the state goes through the map, which carries the status listener,
					// and the AudioCache DOWNLOADING broadcast below relays the worker's paths to
					// clients.
					AudioCacheService.this.cache.setStatus(fromUri,
							CacheItem.CacheState.DOWNLOADING);

					// Notify listeners of the start of a new download
					final Intent response = new Intent();
					response.setAction("com.lanraro.maher.AudioCache.broadcast.DOWNLOADING");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(
							"com.lanraro.maher.extra.FROM_URI", fromUri);
					response.putExtra("com.lanraro.maher.extra.TO_PATH",
							toPath);
					AudioCacheService.this.sendBroadcast(response);
				}
			}

			if ("com.lanraro.maher.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanraro.maher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& AudioCacheService.this.cache.containsItem(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.lanraro.maher.extra.TO_PATH");
					// Update cache item status
					AudioCacheService.this.cache.setDownloaded(fromUri, true);
					AudioCacheService.this.cache.setStatus(fromUri,
							CacheItem.CacheState.DOWNLOADED);
					// Track whether autoplay is desired or not
					final boolean autoplay = intent
							.getBooleanExtra(
									"com.lanraro.maher.extra.AUTOPLAY",
									false);

					// Notify listeners of the completion of the download
					final Intent response = new Intent();
					response.setAction("com.lanraro.maher.AudioCache.broadcast.DOWNLOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(
							"com.lanraro.maher.extra.FROM_URI", fromUri);
					response.putExtra("com.lanraro.maher.extra.TO_PATH",
							toPath);
					response.putExtra("com.lanraro.maher.extra.AUTOPLAY",
							autoplay);
					AudioCacheService.this.sendBroadcast(response);
				}
			} else if ("com.lanraro.maher.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanraro.maher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& AudioCacheService.this.cache.containsItem(fromUri)) {
					AudioCacheService.this.cache.setStatus(fromUri,
							CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.lanraro.maher.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				final String fromUri = intent
						.getStringExtra("com.lanraro.maher.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& AudioCacheService.this.cache.containsItem(fromUri)) {
					// The ERROR state is always recorded. A non-empty worker message is relayed as
					// it is; otherwise the generic notifyError broadcast is used.
					AudioCacheService.this.cache.setStatus(fromUri,
							CacheItem.CacheState.ERROR);

					// Forward a user error
					final String message = intent
							.getStringExtra("com.lanraro.maher.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						final Intent response = new Intent();
						response.setAction("com.lanraro.maher.AudioCache.broadcast.ERROR");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("com.lanraro.maher.extra.ERROR_MESSAGE",
								message);
						AudioCacheService.this.sendBroadcast(response);
					} else {
						// Unknown error during file download
						AudioCacheService.this.notifyError();
					}
				}
			}
		}
	}

	/**
	 * Only results whose FILENAME matches savingFileName count. On any of the three outcomes, the
	 * saving state is cleared and a pending switch continues with loadCache, so the switch
	 * completes even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.lanraro.maher.AudioCacheSaver.broadcast.SAVED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.savingFileName)) {
					// The operation has successfully completed
					final Intent response = new Intent();
					response.setAction("com.lanraro.maher.AudioCache.broadcast.SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(
							"com.lanraro.maher.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(response);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					// Begin any necessary replacement operation
					if (AudioCacheService.this.pendingFileName != null
							&& AudioCacheService.this.pendingFileName.length() > 0) {
						// The pending name is read as the argument before it is cleared; loadCache
						// may already have cleared it, and the next line makes sure it is.
						AudioCacheService.this
								.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.lanraro.maher.AudioCacheSaver.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.notifyCancelled(fileName);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					// Begin any necessary replacement operation
					if (AudioCacheService.this.pendingFileName != null
							&& AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this
								.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else if ("com.lanraro.maher.AudioCacheSaver.broadcast.ERROR"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.savingFileName)) {
					// An error has occurred
					AudioCacheService.this.notifyError();
					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					// Begin any necessary replacement operation
					if (AudioCacheService.this.pendingFileName != null
							&& AudioCacheService.this.pendingFileName.length() > 0) {
						AudioCacheService.this
								.loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Only results for loadingFileName are handled. On LOADED, the service adopts the map carried
	 * in the broadcast. On CANCELLED or ERROR, the current map and loadedFileName stay as they
	 * were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.lanraro.maher.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.loadingFileName)) {
					// Recorded on success only, so that later switchCache and onDestroy calls save
					// the map under the file it came from.
					AudioCacheService.this.loadedFileName = fileName;

					// Use the loaded cache
					AudioCacheService.this.cache = (AudioCacheMap) intent
							.getParcelableExtra("com.lanraro.maher.extra.AUDIO_CACHE");

					// The cache now loaded may be the pending cache meant to
					// replace it.
					if (fileName.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";
					}

					/*
					 * Implement listener to receive status updates
					 */
					final StatusListener statusListener = new StatusListener() {
						@Override
						public final void setStatus(final String url,
								final CacheState status) {
							// Broadcast the status change
							AudioCacheService.this.notifyStatusChange(url,
									status);
							// Notify listeners
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.setStatus(url,
										status);
							}
						}
					};
					// The loaded map is a new object without the listener installed in onCreate,
					// so a new listener with the same fan-out is attached before clients hear
					// LOADED.
					AudioCacheService.this.cache.setListener(statusListener);

					// The operation has successfully completed
					final Intent response = new Intent();
					response.setAction("com.lanraro.maher.AudioCache.broadcast.LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra(
							"com.lanraro.maher.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(response);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.lanraro.maher.AudioCacheLoader.broadcast.CANCELLED"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.notifyCancelled(fileName);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.lanraro.maher.AudioCacheLoader.broadcast.ERROR"
					.equals(action)) {
				final String fileName = intent
						.getStringExtra("com.lanraro.maher.extra.FILENAME");
				if (fileName != null
						&& fileName.equals(AudioCacheService.this.loadingFileName)) {
					// An error has occurred
					AudioCacheService.this.notifyError();
					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
}
