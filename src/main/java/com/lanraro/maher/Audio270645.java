/*
 * Shows one audio playlist with play, pause, seek, skip, shuffle and repeat controls, and keeps
 * that screen in step with a bound AudioService and AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio270645_PlaylistManager, which
 * hands it back through a static setter and getter plus a broadcast. Shuffle and repeat modes are
 * stored in shared preferences and written into both the local list and the service's list.
 * Service binding and the three broadcast receivers are set up in onStart and released in onStop.
 * Context menu actions set sounds, share text and show track info through dialogs 3 (progress) and
 * 2 (info).
 */
package com.lanraro.maher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the PlaylistAdapter rows, so row taps and long presses come back into onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio270645 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean autoStart = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Set by onToolbarSwatchReady from the dark swatch color and painted as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so that
	 * onSaveInstanceState can store it. Receivers compare it with the no_track string to decide
	 * whether a stopped track's title is blanked.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Unbinding in onStop leaves it set,
	 * so every use checks for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection once the cache service connects; CacheCheckTask and the cache
	 * context actions use it directly when present and fall back to start intents when it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Root view of info dialog 2, inflated in onCreateDialog; updateTrackInfoViews fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. refreshTrackInfo resets it to 0 for new text,
	 * onSaveInstanceState stores it, and updateTrackInfoViews scrolls back to it after the
	 * description is set.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the text of the info dialog. fillTrackInfo writes them, onCreate restores
	 * them from saved state, and updateTrackInfoViews hides any row whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being loaded; non-null only between the info request and showTrackInfo or
	 * a cancel. It is parcelled on save so onCreate can tell that a load was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The loader now running for trackInfoItem; cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Volatile, so a write on one thread is seen by reads on another. isNewBadHtml compares a live
	 * stream's uri with it to decide whether a remote info load is started.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe a list that needs expanding; when true the list comes
	 * from the playlist manager, onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point that has both a playlist and a service (onServiceConnected or
	 * updateAdapter) starts the first track and clears the flag.
	 */
	private boolean startPlaybackPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The toolbar refresh item, null until onCreateOptionsMenu keeps it; the refresh animation can
	 * only be shown on it once it exists.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and
	 * restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is up. updateTrackInfoViews does nothing without it, and the
	 * dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's list. After onServiceConnected finds an equal list in the service, this field
	 * points at the service's own instance, so mode changes made here also affect playback.
	 */
	private Playlist playlist;
	private StatusListener cacheStatusListener;
	/**
	 * The seek bar and the three text views are looked up lazily. onStop nulls seekBar and
	 * trackTitleView, and playTrack nulls trackTitleView, so the next use finds the view again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet chosen; onCreate fills it with the accent color, and AppUtils.getColorName
	 * turns it into the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * With pendingItemIndex, carries a sound request (1 ringtone, 2 notification, 3 alarm) and its
	 * list index across permission dialogs and the system settings screen; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused with new text.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors; controlColor tints the play, pause, skip and time controls and
	 * the active shuffle and repeat indicators, secondaryControlColor the inactive indicators.
	 */
	private int controlColor = -536870913;
	private int secondaryControlColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or a disconnect;
	 * serviceBindRequested stops onStart and playTrack from binding twice while a bind is still
	 * pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Each flag gates both adding its context menu entry and handling it in onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean shareShowAsAction = true;
	/**
	 * Toggled by each blink tick; it chooses the visibility that tick applies.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it runs posted work on the thread that built the activity;
	 * loader callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connect the activity adopts the service, refreshes the controls, and then reconciles
	 * playlists: an equal non-empty service list replaces the local one, and a null or empty
	 * service list receives the local one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through its ref holder; the cast assumes the service
			// returns a ServiceBinder.
			Audio270645.this.audioService = (AudioService) ((ServiceBinder) binder).ref.get();
			Audio270645.this.serviceBound = true;
			// Runs before the playlist sync below, so the controls reflect whatever the service
			// was already doing.
			Audio270645.this.refreshPlaybackUi();

			// A service that is already paused makes the current time start blinking at once.
			if (Audio270645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio270645.this.blinkTimer != null) {
					Audio270645.this.blinkTimer.start();
				}
			}

			if (Audio270645.this.playlist != null && Audio270645.this.audioService != null) {
				Playlist servicePlaylist = Audio270645.this.audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's own instance means later shuffle and repeat changes
					// here reach the list being played, and the adapter is pointed at that same
					// instance.
					if (Audio270645.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio270645.this.playlist = servicePlaylist;
						Audio270645.this.audioService.playIndex = 0;
						Audio270645.this.audioService.setResumePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio270645.this.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Reached when the service has no list or an empty one, so the service takes
					// over this activity's list.
					Audio270645.this.audioService.setPlaylist(Audio270645.this.playlist);
					Audio270645.this.audioService.playIndex = 0;
					Audio270645.this.audioService.setResumePosition(false);
				}

				// A pending start plays the first track only after the lists are in step.
				if (Audio270645.this.startPlaybackPending) {
					Audio270645.this.playTrack(0);
					Audio270645.this.startPlaybackPending = false;
				}
			}

			// The indicators are drawn from the saved preferences, not from the service's list.
			Audio270645.this.updateShuffleIndicator(Audio270645.this.getShuffleMode());
			Audio270645.this.updateRepeatIndicator(Audio270645.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			Audio270645.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio270645.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).ref.get();
			Audio270645.this.cacheServiceBound = true;
			// Points the cache service at this activity's own cache file, so entries from other
			// audio screens are not mixed in.
			Audio270645.this.cacheService.switchCache("Audio270645_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio270645.this.cacheServiceBound = false;
			// The listener is dropped with the connection it belonged to.
			Audio270645.this.cacheStatusListener = null;
		}
	};

	// toggles the current time view on and off while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so a tick with the flag false
			// hides the time and the next tick shows it again.
			if (Audio270645.this.currentTimeView != null) {
				if (Audio270645.this.blinkVisible) {
					Audio270645.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio270645.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio270645.this.blinkVisible = !Audio270645.this.blinkVisible;
			}
		}
	});

	// updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio270645.this.audioService != null) {
				if (Audio270645.this.seekBar != null) {
					int position = Audio270645.this.audioService.getPosition();

					// getPosition returns -1 when there is no position; the label then shows 0:00.
					if (position != -1) {
						Audio270645.this.seekBar.setProgress(position);
						Audio270645.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio270645.this.seekBar.setProgress(position);
						Audio270645.this.setCurrentTimeText("0:00");
					}

					// The runnable reposts itself only while playing, so the loop ends on pause or
					// stop and refreshPlaybackUi starts it again.
					if (Audio270645.this.audioService.isPlaying()) {
						Audio270645.this.seekBar.postDelayed(Audio270645.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles cache entries of the playlist's items with the files on disk
	 * and with the service's playback state. The activity field must be set before execution,
	 * since every step reads the activity's playlist and services. The result is a Boolean telling
	 * onPostExecute whether any row needs redrawing.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio270645 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// With no playlist or no cache service the pass does nothing and reports no change.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				// Both policies are read once per pass, so a policy change takes effect on the
				// next pass.
				boolean storePolicy = CachePolicy.shouldKeepCache();
				boolean enqueuePolicy = CachePolicy.shouldAutoDownload();

				if (this.activity.audioService != null) {
					// The service's current item is only trusted when the service plays this same
					// list; otherwise an empty item is the now-playing reference.
					boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem audioNowPlaying = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();

					// The cancel check in the loop condition lets onStop end a long pass between
					// items.
					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem item = this.activity.playlist.itemAt(idx);

						if (item != null) {
							String audioURL = item.uri;
							boolean isNowPlaying = item.matches(audioNowPlaying);

							// Only items that already have a cache entry get the cleanup and state
							// checks; the now-playing update below runs for every item.
							if (this.activity.cacheService.containsItem(audioURL)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(audioURL);
								// A downloaded entry is kept only when the keep policy is on and
								// the file still exists on disk.
								boolean keepFile = storePolicy && this.activity.isCacheFileAvailable(audioURL);

								if (cacheItem.downloaded && !keepFile) {
									this.activity.cacheService.setDownloaded(audioURL, false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With the auto-download policy, queued entries restart their
								// download unless the item is a live stream or is not cacheable.
								// Only entries that are not queued reach the stale-state check.
								if (enqueuePolicy && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										this.activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isNowPlaying) {
										this.activity.cacheService.setStatus(audioURL, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The now-playing item's entry mirrors the service: playing and
							// streaming gives STREAMING, playing from a file gives PLAYING, paused
							// gives PAUSED, and any other state leaves the entry as it is.
							if (playingThisPlaylist && isNowPlaying) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(audioURL, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(audioURL, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(audioURL, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the downloaded-entry cleanup runs, and playback
					// states are not touched.
					int count = this.activity.playlist.size();

					for (int idx = 0; idx < count && !isCancelled(); idx++) {
						AudioItem item = this.activity.playlist.itemAt(idx);

						if (item != null) {
							String audioURL = item.uri;

							if (this.activity.cacheService.containsItem(audioURL)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(audioURL);
								boolean keepFile = storePolicy && this.activity.isCacheFileAvailable(audioURL);

								if (cacheItem.downloaded && !keepFile) {
									this.activity.cacheService.setDownloaded(audioURL, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean) param;

			// Only a pass that was not cancelled and changed at least one entry redraws the list.
			if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies broadcasts from the playlist manager. A loaded or expanded list replaces the local
	 * one and keeps the current shuffle and repeat modes; a list that cannot be loaded is expanded
	 * from resources; an expand error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before this.playlist is replaced, so it compares the service's list
				// with the old local list; a service with no list counts as playing this one.
				boolean playingThisPlaylist = Audio270645.this.audioService != null &&
						(Audio270645.this.audioService.getPlaylist() == null || Audio270645.this.audioService.getPlaylist().isSamePlaylist(Audio270645.this.playlist));
				// Modes are read before the swap so the new list inherits them rather than
				// whatever the manager stored.
				Playlist.RepeatMode repeatMode = Audio270645.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio270645.this.getShuffleMode();
				// The manager returns the list through its static getter; null leaves everything
				// as it was.
				Playlist newPlaylist = Audio270645_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					Audio270645.this.playlist = newPlaylist;
					Audio270645.this.playlist.repeatMode = repeatMode;
					Audio270645.this.playlist.shuffleMode = shuffleMode;
					// Runs after this.playlist is set, as replaceServicePlaylist expects.
					Audio270645.this.replaceServicePlaylist(Audio270645.this.playlist);
					Audio270645.this.updateAdapter();
					Audio270645.this.updateShuffleIndicator(Audio270645.this.getShuffleMode());
					Audio270645.this.updateRepeatIndicator(Audio270645.this.getRepeatMode());
					// The loaded list, now carrying the current modes, is written back through the
					// manager.
					Audio270645.this.savePlaylist();

					// Sync the playlist up with the Audio Service
					if (playingThisPlaylist) {
						Audio270645.this.audioService.setPlaylist(Audio270645.this.playlist);
						Audio270645.this.audioService.playIndex = 0;
					}

					Audio270645.this.refreshPlaybackUi();

					// After the swap a paused service playing this list makes the current time
					// blink again.
					if (Audio270645.this.audioService != null && Audio270645.this.isPlayingThisPlaylist() &&
							Audio270645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio270645.this.blinkTimer != null) {
							Audio270645.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading failed, so the list is rebuilt from the resource arrays; the EXPANDED
				// broadcast follows when that is done.
				Audio270645.this.expandPlaylist();
			} else if ("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = Audio270645.this.audioService != null &&
						(Audio270645.this.audioService.getPlaylist() == null || Audio270645.this.audioService.getPlaylist().isSamePlaylist(Audio270645.this.playlist));
				Playlist.RepeatMode repeatMode = Audio270645.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio270645.this.getShuffleMode();
				Playlist newPlaylist = Audio270645_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					Audio270645.this.playlist = newPlaylist;
					Audio270645.this.playlist.repeatMode = repeatMode;
					Audio270645.this.playlist.shuffleMode = shuffleMode;
					Audio270645.this.replaceServicePlaylist(Audio270645.this.playlist);
					Audio270645.this.updateAdapter();
					Audio270645.this.updateShuffleIndicator(Audio270645.this.getShuffleMode());
					Audio270645.this.updateRepeatIndicator(Audio270645.this.getRepeatMode());

					// Sync the playlist up with the Audio Service
					if (playingThisPlaylist) {
						Audio270645.this.audioService.setPlaylist(Audio270645.this.playlist);
						Audio270645.this.audioService.playIndex = 0;
					}
				}

				// Runs whether or not a list came back, so every EXPANDED broadcast ends the
				// refresh animation.
				Audio270645.this.stopRefreshAnimation();
			} else if ("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf needs the exact constant name of a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_EXPANDING:
							Audio270645.this.stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Both ringtone results are accepted and ignored; the receiver is registered in onStart and
	 * removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanraro.maher.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.lanraro.maher.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list, so another
	 * audio screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.lanraro.maher.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.lanraro.maher.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
						// Paused shows the play button and makes the current time blink.
						case Paused:
							Audio270645.this.updatePlayPauseButtons(false);

							if (Audio270645.this.blinkTimer != null) {
								Audio270645.this.blinkTimer.start();
							}

							break;

						// A full refresh restarts the once-a-second seek updater; the blink is
						// stopped with the time left visible.
						case Playing:
							Audio270645.this.refreshPlaybackUi();
							Audio270645.this.updatePlayPauseButtons(true);

							if (Audio270645.this.blinkTimer != null && Audio270645.this.currentTimeView != null) {
								Audio270645.this.blinkTimer.stop();
								Audio270645.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							break;

						// While preparing, the title comes from the service, the pause button
						// shows and the position resets to 0:00.
						case Preparing:
							if (Audio270645.this.audioService != null) {
								Audio270645.this.setTrackTitle(Audio270645.this.audioService.getNowPlayingText());
							}

							Audio270645.this.updatePlayPauseButtons(true);

							if (Audio270645.this.blinkTimer != null && Audio270645.this.currentTimeView != null) {
								Audio270645.this.blinkTimer.stop();
								Audio270645.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							if (Audio270645.this.seekBar != null) {
								Audio270645.this.seekBar.setProgress(0);
							}

							Audio270645.this.setCurrentTimeText("0:00");
							break;

						case Stopped:
							// The seek bar is null after onStop, so it is looked up again before
							// being reset.
							if (Audio270645.this.seekBar == null) {
								Audio270645.this.seekBar = (SeekBar) Audio270645.this.findViewById(R.id.seekbar);
							}

							if (Audio270645.this.seekBar != null) {
								Audio270645.this.seekBar.setProgress(0);
							}

							Audio270645.this.setCurrentTimeText("0:00");
							Audio270645.this.updatePlayPauseButtons(false);

							if (Audio270645.this.blinkTimer != null && Audio270645.this.currentTimeView != null) {
								Audio270645.this.blinkTimer.stop();
								Audio270645.this.currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked on stop only when it holds real text; a null
							// status or the no_track text is left as it is.
							if (Audio270645.this.statusText == null || Audio270645.this.statusText.equals(Audio270645.this.getString(R.string.no_track))) {
								break;
							}
							Audio270645.this.setTrackTitle("");
							break;

						default:
							break;
					}

					// Every state change redraws the rows so each one can show the new state.
					RecyclerView.Adapter adapter = Audio270645.this.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanraro.maher.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped until a seek bar has been found.
					if (Audio270645.this.seekBar == null) {
						return;
					}

					int newPosition = intent.getIntExtra("com.lanraro.maher.extra.SEEK_POSITION", 0);

					Audio270645.this.seekBar.setProgress(newPosition);
					Audio270645.this.setCurrentTimeText(TimeFormatter.format(newPosition));
				} else if ("com.lanraro.maher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.lanraro.maher.extra.NOW_PLAYING_TEXT");

					// An empty text shows no_track. A real text that arrives while the service is
					// stopped becomes an empty title when the current status is already real text,
					// as in the Stopped case above.
					if (text == null || text.length() == 0) {
						text = Audio270645.this.getString(R.string.no_track);
					} else if (Audio270645.this.audioService != null &&
							Audio270645.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (Audio270645.this.statusText != null &&
								!Audio270645.this.statusText.equals(Audio270645.this.getString(R.string.no_track))) {
							text = "";
						}
					}

					Audio270645.this.setTrackTitle(text);
				} else if ("com.lanraro.maher.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.lanraro.maher.broadcast.ERROR".equals(action)) {
					// A missing message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.lanraro.maher.extra.ERROR_MESSAGE");

					if (errorMessage != null) {
						Audio270645.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item. With title "Intro", album "Live" and artist "Band", the
	 * inner text is "Intro (Live, Band)". With only an artist it is "Intro (Band)". When showsUrl()
	 * holds, the uri is appended after a space. Without a title the uri alone is used. With no uri, or no
	 * item, the inner text is empty. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackTitle;

		if (audioItem != null) {
			trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// With title "Intro" and only a year "1999" the text is "Intro (1999)"; with
				// album, artist and year it is "Intro (Live, Band, 1999)". No parentheses are
				// added when all three are empty.
				if (hasAlbum || hasArtist || hasYear) {
					String details = trackTitle + " (";

					if (hasAlbum) {
						details = details + album;

						if (hasArtist) {
							details = details + ", " + artist;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					trackTitle = details + ")";
				}

				if (audioItem.showsUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}

					trackTitle = trackTitle + audioItem.uri;
				}

			} else {
				String url = audioItem.uri;

				if (url != null && url.length() > 0) {
					trackTitle = audioItem.uri;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}

		// listening_to is a format string that takes the built text as its argument, even when
		// that text is empty.
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Second step of setting a sound: saves the request, then either acts at once when storage
	 * writing is already granted or asks for it. With a rationale needed, a dialog comes first and
	 * its OK starts the request; cancel or the negative button clears the pending request. The
	 * answer comes back in onRequestPermissionsResult under the same request code.
	 */
	private void requestStoragePermissionAndSave(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										Audio270645.this.pendingRequestCode = -1;
										Audio270645.this.pendingItemIndex = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio270645.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio270645.this.pendingRequestCode);
										break;

									default:
										Audio270645.this.pendingRequestCode = -1;
										Audio270645.this.pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio270645.this.pendingRequestCode = -1;
								Audio270645.this.pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code only clears
			// the pending request.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved list file, accepting a copy no older than
	 * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanraro.maher.Audio270645.PlaylistManager.action.LOAD", null, this,
				Audio270645_PlaylistManager.class);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270645_playlist.json");
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a loaded result. A stream title is added under the item title
	 * after a blank line, so "Morning" with stream title "Song A" reads "Morning", an empty line,
	 * then "Song A". Artist, album and year are always cleared, which hides those rows; the
	 * description always comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		// The check compares with the shared empty instance by identity; null or that instance
		// gives just the item title and no statistics row.
		if (info != null && info != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero online flag shows as online and zero as offline. Each statistic goes on its
			// own line.
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Final step of an info request: clears the loader state and posts the dialog swap to the
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoLoader = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed first, and showingTrackInfo is set before
					// showDialog(2) because onPrepareDialog for dialog 2 only fills views while it
					// is true.
					Audio270645.this.removeDialog(3);
					Audio270645.this.fillTrackInfo(item, info);
					Audio270645.this.refreshTrackInfo();
					Audio270645.this.showingTrackInfo = true;
					Audio270645.this.showDialog(2);
					Audio270645.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * New text starts at the top of the info dialog.
	 */
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the primary control color; SEQUENTIAL and any
	 * other mode reset the icon and use the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local list, then to the service's list, redraws the indicator,
	 * stores the mode under PLAYLIST_MODE in the shared preferences file that getShuffleMode
	 * reads, and shows the message when it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Only turning shuffle on reorders the list; SEQUENTIAL just changes the mode field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service list is shuffled only when hasSameTracks reports that it does not already
			// match this activity's list. This keeps a list shared with the service from being
			// shuffled twice. With no local list, it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so the next getShuffleMode call sees the new
				// mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary control color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same flow as setShuffleMode: the service gets the mode first, then the local list, the
	 * indicator and the REPEAT_MODE preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this list;
	 * otherwise play shows. For example, while another screen's list plays, this screen shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False with no cache service or an empty uri; otherwise the file path the cache service gives
	 * for the uri must exist on disk.
	 */
	private boolean isCacheFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every non-null uri
	 * counts as new.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step for setting a sound when the app cannot write system settings. OK opens the
	 * system write-settings screen for this package with request code 50, and onActivityResult
	 * continues from there; the other choices clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio270645.this.pendingRequestCode = -1;
								Audio270645.this.pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.lanraro.maher"));
								Audio270645.this.startActivityForResult(intent, 50);
								break;
							}

							default:
								Audio270645.this.pendingRequestCode = -1;
								Audio270645.this.pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio270645.this.pendingRequestCode = -1;
						Audio270645.this.pendingItemIndex = -1;
					}
				});
	}

	// Replace the Audio Service's playlist as well, keeping the current track where possible
	private void replaceServicePlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a non-null list. Callers assign this.playlist before
		// calling, so the isSameInstance check compares the service's list with the new one. When the two
		// differ and also come from different sources, the method returns before setPlaylist, and
		// the service keeps the list it is playing.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.ensureInitialized();

				// When the service already holds the exact list this activity now holds, no index
				// mapping is needed.
				if (!oldPlaylist.isSameInstance(this.playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Keeps the track the service is on: the old list's current index is used if
					// it still points at the service's current item; otherwise that item is looked
					// up in the new list, first as an item and then by uri. For example, a uri at
					// index 4 in the old list and index 2 in the new list makes 2 current.
					int audioIndex = oldPlaylist.currentIndex();

					if (audioIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.itemAt(audioIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							audioIndex = newPlaylist.indexOf(audioItem);

							if (audioIndex == -1) {
								audioIndex = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							audioIndex = -1;
						}
					}

					// An index not found in the new list, such as -1, leaves the new list's own
					// current index.
					if (newPlaylist.isValidIndex(audioIndex)) {
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}

				// The new list takes the service's playback state so its rows show it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playIndex = 0;
		}
	}

	/**
	 * A toast with empty text is made once and reused by changing its text; empty or null messages
	 * show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Picks the control colors and paints them. A color of -1 takes the primary color of the
	 * toolbar theme, and the previous controlColor stays when that theme cannot be resolved. The
	 * secondary color is the theme's contrast color for the control color, or the control color
	 * itself without a theme; the play, pause, skip, title and time controls get the primary
	 * color, the shuffle and repeat indicators the secondary one.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, themeResId));
			}
		} else {
			this.controlColor = color;
		}

		secondaryControlColor = this.controlColor;
		int themeResId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			secondaryControlColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeById(this, themeResId), this.controlColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);

		if (currentView != null) {
			currentView.setTextColor(this.controlColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);

		if (totalView != null) {
			totalView.setTextColor(this.controlColor);
		}
	}

	/**
	 * Last step of setting a sound: needs mounted external storage, a list and a valid index. Live
	 * streams are refused for every type, and a ringtone is refused on a device without a phone
	 * radio. Otherwise SetRingtoneService gets the item, the list's folder and the type; every
	 * refusal is a long toast.
	 */
	private void setAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(index)) {
					item = playlist.itemAt(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanraro.maher.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanraro.maher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanraro.maher.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the local cursor to index, and only when the adapter has an item there and the service
	 * exists, hands the list to the service and starts playback of that index. Dropping the cached
	 * title view makes refreshPlaybackUi rewrite the title. Without a binding the play intent is
	 * also used to bind, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playIndex = 0;
			audioService.setResumePosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanraro.maher.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The manager receives the empty list with the saved modes before the service starts. Its key
	 * matches the one onCreate uses for a fixed list.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanraro.maher.Audio270645.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio270645_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio270645/playlist_753869_540178_270645";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio270645_PlaylistManager.setPlaylist(builder.build());
		// The manager builds the list from these four resource arrays and, because of
		// SAVE_AFTER_EXPANDING, writes it to the same file loadPlaylist reads.
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270645_track_files);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270645_track_titles);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270645_track_descriptions);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270645_track_types);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270645_playlist.json");
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until an EXPANDED broadcast or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener,
	 * or gives the existing adapter the current list. It then scrolls to the listIndex that
	 * saveListPosition stored in this activity's own preferences, separate from the shared mode
	 * preferences.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270645));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (startPlaybackPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different list; a service paused on this list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}

				startPlaybackPending = false;
			}
		}
	}

	/**
	 * The stored preference decides, defaulting to OFF. Enum.valueOf never returns null, so the
	 * fallback to the list or the service runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);

		if (sharedPreferences != null) {
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);

		if (sharedPreferences != null) {
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 from an empty or partly visible list stored as
	 * 0, and the list's playback state and current track in this activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's list is the same playlist as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M there is no runtime write-settings grant, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasPhoneRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE blocks
		// ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present the progress layout replaces its icon at once; otherwise the
	 * request is kept in showRefreshProgress for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		showRefreshProgress = false;
	}

	/**
	 * The seek bar is looked up on every call. It is enabled only when the service plays this
	 * list; then its range, position, time labels, title and play or pause button follow the
	 * service. Otherwise it is disabled and nothing else changes.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Max and progress share the units of getDuration and getPosition. A
					// value of -1 from either shows 0:00.
					seekBar.setMax(audioService.getDuration());

					// The title is written only when no title view is cached, which is after
					// onStop or playTrack has dropped it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second updater, which stops itself when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on every refresh. Dragging seeks only while the service
				// plays this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio270645.this.audioService != null) {
							if (Audio270645.this.isPlayingThisPlaylist()) {
								Audio270645.this.audioService.seekTo(progress);
							}

							Audio270645.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the list through its static setter before the SAVE request runs; the
	 * PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lanraro.maher.Audio270645.PlaylistManager.action.SAVE", null, this,
				Audio270645_PlaylistManager.class);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270645_playlist.json");
		Audio270645_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);

			String eventName = getEventName();
			String itemId = getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry names the action and the item id carries the list position, which
	 * onContextItemSelected reads back. The track info entry is added only for a non-null item,
	 * and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270645_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. Still no permission drops the request;
		// otherwise the saved request continues with the storage step.
		if (requestCode == 50) {
			if (!canWriteSettings()) {
				// setting ringtone not possible
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			} else if (pendingRequestCode != -1 && pendingItemIndex != -1) {
				// setting ringtone is now possible
				requestStoragePermissionAndSave(pendingRequestCode, pendingItemIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands the local list to the service and starts at its
	 * current index (0 without a list). Prev and next go to the service when it plays this list,
	 * and otherwise only move the local cursor and redraw. Shuffle toggles between two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;

					// Start audio playback
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startPosition = 0;

					if (playlist != null) {
						startPosition = playlist.currentIndex();
					}

					startIntent.putExtra("com.lanraro.maher.extra.TRACK_INDEX", startPosition);
					startIntent.putExtra("com.lanraro.maher.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					String eventName = getEventName();
					String itemId = getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(pauseIntent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}

			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.PlayAdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position set by onCreateItemContextMenu, and -1 passes to the parent
	 * class. Groups 1 to 3 set a sound in up to two permission steps: the write-settings screen
	 * first when needed, then the storage permission. Other groups share, show track info, or
	 * start, cancel, reset or delete cached downloads; unknown groups pass to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // "Set ringtone"
					if (allowRingtone) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;

				case 2: // "Set notification sound"
					if (allowNotificationSound) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;

				case 3: // "Set alarm sound"
					if (allowAlarmSound) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSave(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;

				case 4:
					if (allowShare) {
						// Share
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(index);

							if (audioItem != null) {
								String msg = describeTrack(audioItem);

								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppUtils.getColorName(this, defaultColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					break;

				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(index);

						if (audioItem != null) {
							// The progress dialog's onPrepareDialog reads trackInfoItem to start
							// the right loader.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}

					break;

				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(index);

						// download to the file cache and play
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								// The flags match case 12 except the last, true here, which asks
								// the cache service to play once the download ends; the intent
								// fallback sends the same choice as AUTOPLAY.
								cacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.lanraro.maher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.lanraro.maher.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lanraro.maher.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							String eventName = getEventName();
							String itemId = getActivityTitleForAnalytics();
						}
					}

					break;
				}

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(index);

						// download to the file cache
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.lanraro.maher.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.lanraro.maher.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lanraro.maher.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					break;

				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.itemAt(index);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					break;

				case 14: {
					// Play it
					playTrack(index);

					String eventName = getEventName();
					String itemId = getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					// Play it
					playTrack(index);

					String eventName = getEventName();
					String itemId = getActivityTitleForAnalytics();
					break;
				}

				case 16: // Pause playing
					if (audioService != null) {

						// Only the row the service is playing from this list can be paused or
						// stopped from its menu.
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
							audioService.playIndex = 0;
							audioService.setResumePosition(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(pauseIntent);
						}
					}

					break;

				case 17: // Stop playing
					if (audioService != null) {

						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
							audioService.playIndex = 0;
							audioService.setResumePosition(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(stopIntent);
						}
					}

					break;

				case 18: // Start over a track
					if (audioService != null && playlist != null) {
						boolean changedStatus = false;

						// For the row being played, playback seeks to 0; in both branches the
						// cache entry's size is reset to 0 when the cache service is bound, and
						// any change redraws the list.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
							audioService.playIndex = 0;
							audioService.setResumePosition(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
							}

							changedStatus = true;
						} else {

							if (cacheService != null) {
								cacheService.setSize(playlist.uriAt(index), 0);
								changedStatus = true;
							}
						}

						if (changedStatus) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19: // Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(index);

						if (audioItem != null) {

							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.lanraro.maher.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.lanraro.maher.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}

					break;

				default:
					// If we didn't handle it, let the parent class handle it.
					result = super.onContextItemSelected(item);
			}
		} else {

			// If we didn't handle it, let the parent class handle it.
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the controls stub before looking up the buttons it contains, wires the list,
	 * restores saved state, and then picks the list source: wait for a busy manager, load an
	 * expandable list, or build a fixed list at once. Theme colors come last, once the controls
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set this activity's action bar / toolbar title
		setToolbarTitle(R.string.Audio270645_activity_title);

		// Inflate the music controls layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);

		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Hook up the adapter to the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is assumed to be in the layout; the lookup result is used without a
		// null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore any instance state that was stored
		if (defaultColor == -1) {
			defaultColor = AppUtils.getAccentColor(this);
		}

		boolean needExpandedPlaylist = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info load or dialog that was in progress makes the load below accept only a
			// copy with age 0.
			needExpandedPlaylist = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// action bar set up
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// remember if playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPlaybackPending = false;

		// While the manager is already loading or expanding no new request is sent; its broadcast
		// will deliver the list.
		if (Audio270645_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// remember if playlist is expandable
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270645_track_types, R.array.Audio270645_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio270645_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// remember if playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270645_track_types, R.array.Audio270645_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the usual age limit for the saved list.
				loadPlaylist(!showingTrackInfo && !needExpandedPlaylist ? 86400000L : 0L);
			} else {
				// A list that cannot be expanded is built at once from the resource arrays. It
				// uses the same key as expandPlaylist and the saved modes.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

				pb.playlistKey = "Audio270645/playlist_753869_540178_270645";
				Playlist.PlaylistBuilder resourceBuilder = pb.withResources(this, R.array.Audio270645_track_files, R.array.Audio270645_track_titles,
						R.array.Audio270645_track_descriptions, R.array.Audio270645_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.init(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the info dialog, whose view is kept in trackInfoView, and 3 is the
	 * progress dialog shown during a load. Cancelling dialog 3 cancels the loader and removes the
	 * dialog, so the next request builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio270645.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio270645.this.showingTrackInfo = false;
					}
				}).create();
				break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio270645.this.trackInfoLoader != null) {
							Audio270645.this.trackInfoLoader.cancel(true);
							Audio270645.this.trackInfoLoader = null;
							Audio270645.this.trackInfoItem = null;
							Audio270645.this.removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon or removed. The refresh item is kept
	 * only when needRefreshAction holds, and an animation requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareShowAsAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (showRefreshProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Only drops the loader, the pending info item and the service reference; unbinding and
	 * receiver removal happen in onStop.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * goto_current_track always shows no_current_track. Refresh stores the list position before
	 * expanding so updateAdapter can scroll back to it. The repeat entries need a list.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;

				break;
			}

			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

				String eventName = getEventName();
				String itemId = getActivityTitleForAnalytics();
				result = true;

				break;
			}

			case R.id.repeat_mode_off:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.share: {
				String subject = "";
				String audioTitle;
				AudioItem audioItem;

				// Prefers the service's now-playing text, skipping the no_track text, and appends
				// the uri after a space when showsUrl() holds. Without a track, the current item of this list is
				// described. With neither, AppUtils.getColorName supplies the text.
				if (audioService != null && audioService.hasTrack()) {
					audioTitle = audioService.getNowPlayingText();

					if (audioTitle != null && audioTitle.length() > 0 &&
							!audioTitle.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, audioTitle);
					}

					audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.showsUrl()) {
						if (subject.length() > 0) {
							subject = subject + " ";
						}

						subject = subject + audioItem.uri;
					}

				} else if (playlist != null && playlist.currentIndex() != -1) {
					audioItem = playlist.currentItem();
					subject = describeTrack(audioItem);

				}

				String msg = subject;

				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppUtils.getColorName(this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				result = true;

				break;
			}

			// The shuffle entries leave result false, so the item also goes on to the parent
			// class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				result = true;
				break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position each time the activity leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog's views from the trackInfo* fields.
	 */
	void updateTrackInfoViews() {
			if (showingTrackInfo && trackInfoView != null) {
				View headingView;
				View lineView;
				TextView headingSummaryView;

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// get the heading & value views
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				headingSummaryView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// The artist, album, year, statistics and description rows each show their
				// heading, divider and text only when the value is non-empty, and are all hidden
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setText(trackInfoArtist);
						headingSummaryView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setVisibility(View.GONE);
					}
				}

				// get the heading & value views
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				headingSummaryView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setText(trackInfoAlbum);
						headingSummaryView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setVisibility(View.GONE);
					}
				}

				// get the heading & value views
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				headingSummaryView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setText(trackInfoYear);
						headingSummaryView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setVisibility(View.GONE);
					}
				}

				// get the heading & value views
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				headingSummaryView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setText(trackInfoShoutcast);
						headingSummaryView.setVisibility(View.VISIBLE);
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setVisibility(View.GONE);
					}
				}

				// get the heading & value views
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				headingSummaryView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setText(trackInfoDescription);
						headingSummaryView.setVisibility(View.VISIBLE);

						// The scroll offset is posted so it applies after the new description has
						// been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio270645.this.trackInfoScrollY);
								}
							});
						}
					}

				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (headingSummaryView != null) {
						headingSummaryView.setVisibility(View.GONE);
					}
				}
			}
	}

	/**
	 * Dialog 2 is filled from the fields. Dialog 3 starts the loader the item needs: remote for
	 * live streams, asset for asset items, file for the rest; every path ends in showTrackInfo.
	 * With no item the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			// A final local copy, since showTrackInfo clears the field before the callbacks that
			// capture it run.
			final AudioItem trackInfoItem = this.trackInfoItem;

			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLive()) {
					// A live uri equal to lastBadHtml skips the remote load and shows empty info.
					if (isNewBadHtml(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(new Audio270645_StreamInfoListener(this, trackInfoItem));
						this.trackInfoLoader = remoteLoader;
						remoteLoader.execute(new String[] { trackInfoItem.uri });
					} else {
						showTrackInfo(trackInfoItem, TrackInfo.empty());
					}
				} else {
					this.trackInfoItem = trackInfoItem;

					// listener that will put up the track info dialog
					ITrackInfoListener listener = new ITrackInfoListener() {
						@Override
						public void onTrackInfoLoaded(TrackInfo info) {
							Audio270645.this.showTrackInfo(trackInfoItem, info);
						}
					};

					if (trackInfoItem.isAsset()) {
						AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
						this.trackInfoLoader = assetLoader;

						try {
							String assetPath = trackInfoItem.uri;
							String folder = this.playlist.folder;
							// Assets sit under the list's folder when it is set: folder "tracks"
							// and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder uses the
							// uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;

							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoLoader = null;
							this.trackInfoItem = null;

							// A failed open still closes the progress dialog, by posting
							// showTrackInfo with empty info.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio270645.this.showTrackInfo(trackInfoItem, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						FileTrackInfoLoader fileLoader = new FileTrackInfoLoader(listener);
						this.trackInfoLoader = fileLoader;
						fileLoader.execute(new String[] { trackInfoItem.uri });
					}
				}
			} else if (handler != null) {
				// Posted rather than removed at once, since this runs while dialog 3 is being
				// prepared.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Audio270645.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenu entries matching the stored modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int modeId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeId = R.id.shuffle_mode_off;
				}

				item = submenu.findItem(modeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int modeId;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						modeId = R.id.repeat_mode_off;
				}

				item = submenu.findItem(modeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// pendingItemIndex still holds the list index saved before the request.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission granted
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default: // another permission request
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable lists, a manager status of EXPANDED starts a new expansion and SAVED reloads
	 * the saved file with the 24-hour age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio270645_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset is stored only
	 * while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pass along the track whose info is being retrieved
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// action bar set up
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		// if playlist is even expandable
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service once, guarded by the two flags, and registers the three receivers
	 * that onStop removes. The refresh at the end leaves the seek bar disabled until the service
	 * connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent bindIntent = new Intent("com.lanraro.maher.audio.action.START", null, this, AudioService.class);

			bindIntent.putExtra("com.lanraro.maher.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// hook up broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanraro.maher.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.lanraro.maher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanraro.maher.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanraro.maher.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanraro.maher.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanraro.maher.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.lanraro.maher.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanraro.maher.Audio270645.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist if it is expandable and not busy
		if (playlistExpandable && !Audio270645_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// stop any caching background tasks
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; color goes to applyThemeColors,
	 * where -1 picks the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColorPrimaryDark, int color) {
		if (swatchColorPrimaryDark != -1) {
			this.toolbarColor = swatchColorPrimaryDark;

			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The base class calls this hook to set the layout that holds the controls stub and the
		// recycler view.
		setContentView(R.layout.audio_main);
	}
}
