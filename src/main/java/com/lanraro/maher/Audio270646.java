/*
 * Runs an audio playlist screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback by sending intents to a bound AudioService, whose broadcasts then update the seek bar,
 * time texts, title and play/pause buttons. Loading, expanding and saving the playlist go to
 * Audio270646_PlaylistManager through startService, and the results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and reconciles it with the service's
 * playlist. Per-track context-menu actions set a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, share it, show its info dialog, or
 * control caching. Shuffle and repeat modes are stored in shared preferences and read back from
 * there whenever they are needed. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them.
 */
package com.lanraro.maher;

import android.Manifest;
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
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks, so PlaylistAdapter, which is built with this activity as its listeners, calls back
 * into onItemClick and onCreateItemContextMenu.
 */
public class Audio270646 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener  {
	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog: 3 is the indeterminate
	 * progress dialog shown while track info loads, and 2 is the info dialog that replaces it once
	 * a loader reports back.
	 */
	private static final int ACTIVITY_TRACK_INFO_DIALOG = 2;
	private static final int ACTIVITY_GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * These values are used three ways: as pendingRequestCode, as the request code of
	 * requestPermissions, and as the case labels in checkPermissionThenSet. They must
	 * stay 1, 2 and 3 and must match the cases in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SET_AS_RINGTONE = 1;
	private static final int PERMISSION_SET_AS_NOTIFICATION = 2;
	private static final int PERMISSION_SET_AS_ALARM = 3;
	
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id and reads the item id
	 * as the list position, so every group id must stay distinct from all the others.
	 */
	private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_INFO_GROUP_ID = 6;
	/**
	 * Cache and playback actions for one track. Like the groups above, these entries carry the row
	 * position as their item id.
	 */
	private static final int PLAYLIST_PLAY_ONLINE_GROUP_ID = 11;
	private static final int PLAYLIST_DOWNLOAD_GROUP_ID = 12;
	private static final int PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAYLIST_PLAY_GROUP_ID = 14;
	private static final int PLAYLIST_RESUME_GROUP_ID = 15;
	private static final int PLAYLIST_PAUSE_GROUP_ID = 16;
	private static final int PLAYLIST_STOP_GROUP_ID = 17;
	private static final int PLAYLIST_RESTART_GROUP_ID = 18;
	private static final int PLAYLIST_DELETE_GROUP_ID = 19;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio270646.CacheUpdateTask cacheUpdateTask;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so a non-null field means it is registered.
	 */
	private Audio270646.AudioServiceReceiver audioServiceReceiver;
	private Audio270646.SetRingtoneReceiver setRingtoneReceiver;
	private Audio270646.PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears the
	 * flag; onCreate always resets it to false.
	 */
	private boolean startPlaybackPending;
	
	/**
	 * Static, so every instance shares it; used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
		
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, held only while needsRefresh is true. It stays null before the
	 * options menu is built and when refresh is removed, so every use is null-checked.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem exists. It is saved across recreation
	 * under StartProgressWhenActionReady and applied in onCreateOptionsMenu.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
	 * set.
	 */
	private boolean needsRefresh;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog and read by updateTrackInfoViews
	 * and onSaveInstanceState to reach the dialog's child views.
	 */
	private View trackInfoView;
	/**
	 * True from just before the info dialog is shown until it is confirmed or cancelled. It is
	 * restored in onCreate, and updateTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for each section of the info dialog. showTrackInfo fills these strings,
	 * updateTrackInfoViews hides any section whose string is null or empty, and all of them are
	 * saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. It is captured when state is saved, reset by
	 * refreshTrackInfo, and reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to choose a loader, saved as a Parcelable while non-null, and cleared when
	 * loading finishes, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * The running loader, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Stream uri that isNewBadHtml compares against; it is saved and restored with the instance
	 * state under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track type and file arrays contain entries that the playlist manager must
	 * expand. It decides whether onCreate loads through the manager, whether onRestart reloads,
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * The list shown by the adapter. It can be replaced by the service's own instance when both
	 * hold the same playlist (see onServiceConnected) and by the manager's playlist in
	 * PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheHandle audioCacheRef;
	
	/**
	 * Views looked up lazily by the setters below. onStop nulls seekBar and titleView, and
	 * playTrackAt also nulls titleView, so that the next updateSeekBar reads the now-playing text
	 * from the service again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTitleText, kept even when the title view is missing. It is saved
	 * in the instance state and compared with no_track by the Stopped and now-playing handling.
	 */
	private String statusText;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and the share
	 * texts fall back to its color name.
	 */
	int accentColor = -1;	
	private int toolbarColor;
	
	/**
	 * The permission flow in progress: a PERMISSION_SET_AS_* code and a track position. Both are
	 * -1 when nothing is pending. They are set when the flow starts and reset to -1 when it ends
	 * through a grant result, a denial, or a dismissed dialog.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
	 * unbinds it can still reference the last connected service.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private static boolean firstLaunch = true;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message updates this instance instead of
	 * creating another one.
	 */
	private Toast toast = null;
	
	/**
	 * Tints for the player controls. applyThemeColors recomputes both of them; the shuffle and
	 * repeat indicators use activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * serviceBinding is set as soon as bindService is called, which keeps onStart from binding a
	 * second time before onServiceConnected sets serviceBound. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Feature switches checked twice: once when the context menu is built and again when one of
	 * its items is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	
	/**
	 * Flipped by the blinker on each tick so that the current-time text flashes while playback is
	 * paused.
	 */
	private boolean blinkOn = false;
		
	/**
	 * Created on the thread that constructs the activity; dialog work from loader callbacks is
	 * posted through it.
	 */
	private final Handler handler = new Handler();	
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Builds the share text for a track. An empty title falls back to the uri alone. Otherwise the
	 * non-empty album, artist and year are added in that order inside parentheses, followed by the
	 * uri when the item shows its URL. For example, title "Song", artist "Ann" and year "1999"
	 * with no album give "Song (Ann, 1999)". The result is always passed through
	 * R.string.listening_to, and a null item passes an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			text = audioItem.title;
			
			// A missing title skips all of the metadata: the uri, or an empty string if there is
			// no uri, becomes the whole text.
			if (text == null || text.length() <= 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					text = audioItem.uri;
				} else {
					text = "";
				}
			}
			else
			{	
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;	
				// The parentheses are added only when at least one field is present, and commas go
				// only between the fields that are present, so "Song (Album, 1999)" never contains
				// an empty slot.
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";					
					if (hasAlbum)
					{
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}			
					
					text += ")";
				}
				
				// The uri follows the metadata, separated by a space, only for items whose
				// showsUrl is true.
				if (audioItem.showsUrl()) {							
					if (text.length() > 0) {
						text += " ";
					}
					
					text += audioItem.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Sets the track at selectedItemIndex as ringtone, notification or alarm once
	 * WRITE_EXTERNAL_STORAGE is held. ringtoneType is a PERMISSION_SET_AS_* code here, not a
	 * RingtoneManager type, and the switch maps it to one. Without the permission, the method
	 * either shows the rationale dialog or requests the permission directly, using the code as the
	 * request code so that onRequestPermissionsResult can finish the job with pendingRequestArg.
	 */
	private void checkPermissionThenSet(final int ringtoneType, int selectedItemIndex) {
		// Stored first so that the asynchronous permission paths can recover which action and
		// which track were asked for.
		pendingRequestCode = ringtoneType;
		pendingRequestArg = selectedItemIndex;
		
		if (ContextCompat.checkSelfPermission(this,
            		Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
				case PERMISSION_SET_AS_RINGTONE:
					setAsRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSION_SET_AS_NOTIFICATION:
					setAsRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERMISSION_SET_AS_ALARM:
					setAsRingtoneOrSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			// Need these to be reset here too because checkPermissionThenSet
			// could be called by write setting handler in onActivityResult()
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
		else
		{
			// The rationale dialog's positive button issues the request later. Its negative button
			// and cancelling both drop the pending request, so a refused rationale never reaches
			// onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to external storage
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: 
									// The request code is read from pendingRequestCode when the
									// button is clicked, not from ringtoneType.
									ActivityCompat.requestPermissions(Audio270646.this,
		                        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
		                        		pendingRequestCode);
		                        	break;
		                    
		                		// showConfirmDialog gives this same listener to both buttons, so
		                		// every button other than the positive one lands here and clears
		                		// the pending request.
		                		case DialogInterface.BUTTON_NEGATIVE:
		                		default:		                    	
		                			pendingRequestCode = -1;
									pendingRequestArg = -1;
		                    	break;
		                    }
		                }
		            },
		            new DialogInterface.OnCancelListener() {
		            	@Override
		            	public final void onCancel(DialogInterface dialog) {
		                	pendingRequestCode = -1;
							pendingRequestArg = -1;
		                }
		            }
		        );
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
                	new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                	ringtoneType);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
	 * as the allowed age. The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.lanraro.maher.Audio270646.PlaylistManager.action.LOAD",
								null,
								Audio270646.this,
								Audio270646_PlaylistManager.class);
		// Load, expand and save all use this same file name, so all three act on one saved
		// playlist.
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270646_playlist.json");	
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	
	/**
	 * Fills the trackInfo* fields for the info dialog. With real stream info, the title gets the
	 * stream title after a blank line, and the Shoutcast section lists online status, current and
	 * unique listeners, peak listeners, max listeners and bitrate, one per line. With null or
	 * empty info, only the item title is used. Artist, album and year are always cleared, so
	 * updateTrackInfoViews hides those sections.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {		
		// Compared by reference with what TrackInfo.empty() returns, so only that object is
		// treated as empty.
		if (trackInfo != null && trackInfo != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackInfo.getStreamTitle().length() > 0) {
				trackInfoTitle = audioItem.title + separator + separator + trackInfo.getStreamTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			
			// online is an int flag: any nonzero value reads as online.
			String onlineStatus = trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = onlineStatus + separator +
									getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) + separator +
									getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + separator +
									getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners) + separator +
									getString(
										R.string.metadata_bitrate,
										trackInfo.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * Called by the loader listeners when info arrives, and on failure paths with empty info. It
	 * first clears the loader and pending item so that the instance state stops carrying the
	 * request. The dialog swap is then posted through handler, so it runs on that handler's thread
	 * even when this method is called elsewhere.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo trackInfo) {
    	trackInfoLoader = null;
    	trackInfoItem = null;
    	
    	if (handler != null) {
    		handler.post(new Runnable() {
    			@Override
    			public final void run() {
    				// Dismiss the getting track info dialog
    				removeDialog(ACTIVITY_GETTING_TRACK_INFO_DIALOG);
    				
    				showTrackInfo(audioItem, trackInfo);
					refreshTrackInfo();
					// Must be set before showDialog, because onPrepareDialog calls
					// updateTrackInfoViews, which does nothing while this flag is false.
					showingTrackInfo = true;
					showDialog(ACTIVITY_TRACK_INFO_DIALOG);
					
					isNewBadHtml(audioItem.uri);
				}
			});
    	}
	}
	
	/**
	 * New text starts at the top of the info dialog.
	 */
	void refreshTrackInfo() {
		// Called after showTrackInfo and before the dialog is shown, so a restored scroll offset
		// from an earlier dialog is not applied to new text.
		trackInfoScrollY = 0;
	}
	
	/**
	 * Posted when an asset file cannot be opened. It still shows the info dialog with empty info,
	 * so the user sees the title and description, or a toast when there is no item.
	 */
	private class TrackInfoFailure implements Runnable {
		private AudioItem audioItem;
		
		public TrackInfoFailure(AudioItem audioItem) {
			super();
			
			this.audioItem = audioItem;
		}
		
		@Override
	    public final void run() {
			Audio270646.this.removeDialog(ACTIVITY_GETTING_TRACK_INFO_DIALOG);
			
			if (audioItem != null) {
				Audio270646.this.showTrackInfoDialog(audioItem, TrackInfo.empty());
			} else {
				Audio270646.this.showToast(Audio270646.this.getString(R.string.track_has_no_title));
			}
	    }
	}
	
	/**
	 * Posted when the progress dialog is prepared with no pending track; it only removes that
	 * dialog.
	 */
	private class TrackInfoMissing implements Runnable {
		@Override
		public final void run() {
			Audio270646.this.removeDialog(ACTIVITY_GETTING_TRACK_INFO_DIALOG);
		}
	}
	
	// Shows the track info dialog when the track info is done loading.
	private class TrackInfoListener implements ITrackInfoListener {
		/**
		 * Captured when the loader starts, because trackInfoItem is cleared before the dialog is
		 * built.
		 */
		private AudioItem audioItem;
		
		public TrackInfoListener(AudioItem audioItem) {
			super();
			
			this.audioItem = audioItem;
		}
		
		@Override
		public void onTrackInfoLoaded(TrackInfo trackInfo) {
			Audio270646.this.showTrackInfoDialog(audioItem, trackInfo);
		}
	}
	
	/**
	 * Ignores null or empty messages. The toast is created lazily on the first real message.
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
	 * A swatchColor of -1 means there is no swatch: activeColor then comes from the toolbar
	 * theme's primary color, and it stays unchanged if no theme resolves. inactiveColor starts
	 * equal to activeColor and is replaced by the theme's contrast color for it. The buttons,
	 * title and time texts take activeColor, while the shuffle and repeat indicators take
	 * inactiveColor until their update methods recolor them.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeById(this, themeId));	
			}
		} else {
			activeColor = swatchColor;
		}
		
		inactiveColor = activeColor;
		
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeById(this, themeId), activeColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}
	
	/**
	 * Below API 23 the write-settings permission is granted at install time, so only API 23 and
	 * later ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Remembers the request, then asks the user whether to open the system screen for this
	 * package's write-settings access. Request code 50 ties the result to onActivityResult, which
	 * continues through checkPermissionThenSet once access is granted.
	 */
	private void requestWriteSettings(int ringtoneType, int selectedItemIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestArg = selectedItemIndex;
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + "com.lanraro.maher"));
							Audio270646.this.startActivityForResult(intent, 50);
						}
						break;
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:		                    	
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						break;
					}
				}
            },
            new DialogInterface.OnCancelListener() {
            	@Override
            	public final void onCancel(DialogInterface dialog) {
                	pendingRequestCode = -1;
					pendingRequestArg = -1;
                }
            }
		);
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) for refreshList to scroll
	 * back to, plus the playlist's playback state and current index, in the activity's private
	 * preferences. Nothing is stored without a layout manager, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = 0;			
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				position = 0;
			} else {
				position = firstVisibleItem;
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * A missing TelephonyManager is treated as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Makes trackNumber current in the local playlist, hands that playlist to the service, and
	 * starts the service's play action for that index. It returns early when the adapter has no
	 * item at the position, and does nothing further while the service is not connected. If the
	 * service is not bound yet, it also binds with the same intent; otherwise it refreshes the
	 * seek bar.
	 */
	private void playTrackAt(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		
		// Assumes onCreate has set recyclerView; there is no null check here.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(trackNumber) : null;			
		if (audioItem == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playIndex = 0;
			audioService.setResumePosition(false);
			
			Intent intent = new Intent(audioService.getPlayAction(),
									null,
									Audio270646.this,
									audioService.getClass());
			intent.putExtra("com.lanraro.maher.extra.TRACK_INDEX", trackNumber);
			startService(intent);
			
			// Cleared so that the next updateSeekBar writes the now-playing text from the service
			// into a freshly looked-up title view.
			titleView = null;
			if (!serviceBound) 
			{
				serviceBinding = true;
	 		                                                
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type, not a PERMISSION_SET_AS_* code, to its display label; any other
	 * value throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}
	
	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * track is not live, and telephony is present when a ringtone is requested. Each failed check
	 * shows a long toast and returns. On success the item, the playlist folder and the
	 * RingtoneManager type are handed to SetRingtoneService, which does the actual work.
	 */
	private void setAsRingtoneOrSound(int selectedItemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				// An invalid index leaves audioItem null, which ends at the
				// could-not-get-selected-item toast.
				if (playlist.isValidIndex(selectedItemIndex)) {
					audioItem = playlist.itemAt(selectedItemIndex);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					Toast.makeText(
						  this, 
						  getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 
						  Toast.LENGTH_LONG)
						  .show();
					  return;
				}
			
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
						  this,
						  R.string.unable_to_set_ringtone_on_wifi,
						  Toast.LENGTH_LONG)
						  .show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.lanraro.maher.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.lanraro.maher.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.lanraro.maher.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
		else
		{
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * True only while the service is connected and its playlist is the same playlist as the one
	 * shown; most of the service-driven UI updates are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return  audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * SHUFFLE only recolors the indicator with activeColor and keeps its current drawable; every
	 * other mode resets the shuffle drawable and uses inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {		
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * OK and Cancel share yesListener, which has to branch on the button id. Back or a tap outside
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(
	  		String message,
	  		DialogInterface.OnClickListener yesListener,
	  		DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, yesListener)
        	.setNegativeButton(android.R.string.cancel, yesListener)
        	.setOnCancelListener(cancelListener)
        	.create().show();
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling each one
	 * when the mode turns on. The service's playlist is not shuffled again when it has the same
	 * tracks as the local one. The mode is then stored under PLAYLIST_MODE, which loadShuffleMode
	 * reads back, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences settings = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
					
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String streamUrl) {		
		return	streamUrl != null &&
				! streamUrl.equals(lastBadHtml);
	}

	/**
	 * When the menu has not been built yet, the request is remembered in refreshSpinnerPending, and
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinnerPending = false;
		}
		else
		{
			refreshSpinnerPending = true;
		}
	}
	
	/**
	 * Also clears any pending request, so a spinner asked for before the menu existed is dropped.
	 */
	void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		
		refreshSpinnerPending = false;
	}
	
	/**
	 * Publishes a playlist built from the key, source, saved modes and owner name as the manager's
	 * current playlist. It then asks the manager to expand the four track resource arrays into
	 * that playlist and save the result. Completion comes back as PLAYLIST_EXPANDED, or as an
	 * ERROR with ERROR_EXPANDING, and both of these hide the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
							"com.lanraro.maher.Audio270646.PlaylistManager.action.EXPAND",
							null,
							getApplicationContext(),
							Audio270646_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same key as the resource-built playlist in onCreate.
		builder.playlistKey = "Audio270646/playlist_753869_540178_270646";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerName =	this.getClass().getName();
		
		Audio270646_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270646_track_files);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270646_track_titles);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270646_track_descriptions);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270646_track_types);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270646_playlist.json");
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
		startService(intent);
		showRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on the first call and otherwise swaps the adapter's playlist, then
	 * scrolls to the row saved by savePlaybackState. If a start was requested, it plays track 0
	 * when the service is stopped, or paused on a different playlist, and clears the request in
	 * either case. Nothing happens when the recycler view is missing.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
					new PlaylistAdapter(
						this,
						this,
						this, playlist,
						R.layout.audio_list_row_audio270646
					)
				);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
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
				boolean playingThisPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
				// Example: if the service is paused on this same playlist, the request is dropped
				// without playing, so the paused track is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
				
				startPlaybackPending = false;
			}
		}
	}
	
	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when it is unset. The
	 * fallbacks below run only if the preferences object is null, since valueOf never returns
	 * null; a stored name that matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same scheme as loadRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * OFF shows the plain repeat icon in inactiveColor, ALL_TRACKS the same icon in activeColor,
	 * and ONE_TRACK the repeat-one icon in activeColor. Any other value is treated like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {		
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service directly and on the local playlist, updates the indicator,
	 * stores the mode under REPEAT_MODE, and shows a non-empty message as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.lanraro.maher.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {				
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
					
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	// Shows the pause button only while this playlist is playing.
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		
		// Both buttons are looked up once and cached, so these calls are cheap on repeated
		// updates.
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
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the ServiceBinder's reference, refreshes the seek bar, and
			// starts the blinker if playback is paused. Then the playlists are reconciled: a
			// non-empty service playlist that is the same as ours replaces ours, so both share one
			// index and state, while an empty or missing one is given ours. A pending start then
			// plays track 0, and the indicators are redrawn from the saved modes.
			ServiceBinder binder = (ServiceBinder) service;		
			audioService = (AudioService) binder.ref.get();
			serviceBound = true;
	        
	        // Update the seek bar
	        updateSeekBar();

	        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	        	if (blinker != null) {
	        		blinker.start();
	        	}
	        }
	        
	        if (playlist != null && audioService != null) { 
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// A different non-empty service playlist is left untouched, and so is its
					// playback.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playIndex = 0;
						audioService.setResumePosition(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playIndex = 0;
					audioService.setResumePosition(false);
				}
	        
	        	if (startPlaybackPending) {
	        		playTrackAt(0);
	        		
	        		startPlaybackPending = false;
	        	}
	        }			
			
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only clears the flag; audioService keeps its last reference.
			serviceBound = false;	  
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the cache service to this screen's cache file as soon as it connects.
			ServiceBinder binder = (ServiceBinder) service;		
			audioCacheService = (AudioCacheService) binder.ref.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio270646_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheRef = null;
		}
	};
	
	// Used to animate the current time text.
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
            public final void run() {         
            	// Each tick flips the visibility, so the text blinks at the timer's rate; blinkOn
            	// holds the state to apply on the next tick.
            	if (currentTimeView != null) {
            		// Set visibility of current time view
            		if (blinkOn) {
            			currentTimeView.setVisibility(View.VISIBLE);
            		} else {
						currentTimeView.setVisibility(View.INVISIBLE);
            		}
                    
                    blinkOn = !blinkOn;
                }
	        }
       	}
	);
	
	// Moves the seek bar progress and current time text while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {  
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

		        	// If it's playing, then call this in about a second to update the seek bar progress
		        	if (audioService.isPlaying()) {
				        // Reschedules itself about once a second only while playing, so the loop
				        // ends on its own once playback stops; updateSeekBar restarts it.
				        seekBar.postDelayed(progressUpdater, 1000L);
				    }
		        }
		    }
	     }
	 };
	 
	 /**
	  * The view is looked up on the first call and skipped silently if the layout has none;
	  * setTotalTimeText works the same way.
	  */
	 private void setCurrentTimeText(String time) {
	 	if (currentTimeView == null) {
	 		currentTimeView = (TextView) findViewById(R.id.time_current);
	 	}
	 	
	 	if (currentTimeView != null) {
	 		currentTimeView.setText(time);
	 	}
	 }
	 
	 private void setTotalTimeText(String time) {
	 	if (totalTimeView == null) {
	 		totalTimeView = (TextView) findViewById(R.id.time_total);
	 	}
	 	
	 	if (totalTimeView != null) {
	 		totalTimeView.setText(time);
	 	}
	 }
	 
	 /**
	  * statusText is recorded even when there is no view, so the text still reaches the saved
	  * instance state.
	  */
	 private void setTitleText(String title) {
	 	statusText = title;
	 	if (titleView == null) {
	 		titleView = (TextView) findViewById(R.id.track_title);
	 	}
	 	
	 	if (titleView != null) {
	 		titleView.setText(title);
	 	}
	 }
    
    /**
     * Looks the seek bar up again on every call. The bar is enabled only while the service plays
     * this playlist: then its max becomes the track duration, progress and time texts come from
     * the service (-1 shows 0:00), the title is filled if titleView was reset, the progress loop
     * starts when playing, and a user drag seeks the service. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null && isPlayingThisPlaylist()) {
    			seekBar.setEnabled(true);
    			
    			if (audioService.hasTrack()) {
    				// Set max and so on according to current item
    				seekBar.setMax(audioService.getDuration());
    				
    				if (titleView == null) {
    					setTitleText(audioService.getNowPlayingText());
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
    				
    				if (audioService.isPlaying()) {
    					// If we're playing then call this in about a second to update the seek and time info
    					seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
    			
    			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    				@Override
    				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    					if (fromUser && audioService != null) {
    						if (isPlayingThisPlaylist()) {
    							// A drag while another playlist is playing only moves the time
    							// text, not the service.
    							audioService.seekTo(progress);
    						}
    						
    						setCurrentTimeText(TimeFormatter.format(progress));
    					}
    				}

    				@Override
    				public final void onStartTrackingTouch(SeekBar bar) {}

    				@Override
    				public final void onStopTrackingTouch(SeekBar bar) {}
    			});
    			
    			updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
    }
    
    // Makes the given playlist take over the current index and playback
    // state of the service's playlist when both are the same playlist.
    private void updateFromServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist currentServicePlaylist = audioService.getPlaylist();
    		if (currentServicePlaylist != null) {
    			Playlist.ensureInitialized();
    			// Skipped when the service holds the very same object as the playlist field, which
    			// is what callers pass; only the playback state copy below runs then.
    			if (!currentServicePlaylist.isSameInstance(playlist)) {
    				if (!currentServicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				
    				// Set the correct current index
    				int servicePlaylistIndex = currentServicePlaylist.currentIndex();
    				// The service's own index is trusted only when it points at the track the
    				// service is actually playing. Otherwise the current item is searched in
    				// newPlaylist, first as an item and then by uri. Example: service index 3,
    				// while the playing track sits at index 5 of the new list, gives index 5.
    				if (servicePlaylistIndex == -1 ||
    					! AudioItem.isSameTrack(currentServicePlaylist.itemAt(servicePlaylistIndex), audioService.getCurrentItem())) {
    					AudioItem servicePlaylistItem = audioService.getCurrentItem();
    					if (servicePlaylistItem != null) {
    						servicePlaylistIndex = newPlaylist.indexOf(servicePlaylistItem);
    						if (servicePlaylistIndex == -1) {								
    							servicePlaylistIndex = newPlaylist.indexOf(servicePlaylistItem.uri);
    						}
    					} else {
    						servicePlaylistIndex = -1;
    					}
    				}
    				
    				// An index of -1 or out of range leaves newPlaylist's index as it was.
    				if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
    					newPlaylist.setCurrentIndex(servicePlaylistIndex);
    				}
    			}
    			
    			// Set the correct playback state
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		
    		// Reached whenever the service is connected, including when it had no playlist; it is
    		// skipped only by the early return for a different playlist.
    		audioService.setPlaylist(newPlaylist);
    		audioService.playIndex = 0;
    	}
    }
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {		
			String audioIntentAction = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist. For
			// STATE_CHANGED, Playing and Preparing show the pause button and a steady time text,
			// Paused shows play and blinks the time, and Stopped resets the progress and time and
			// blanks the title. The adapter redraws its rows after any state.
			if (isPlayingThisPlaylist()) {
				if ("com.lanraro.maher.broadcast.STATE_CHANGED".equals(audioIntentAction)) {	
					String stateName = intent.getStringExtra("com.lanraro.maher.extra.STATE");
					intent.getIntExtra("com.lanraro.maher.extra.PLAYER_TYPE", 0);
					// valueOf throws if the extra is null or names no PlaybackState constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
			
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
			
							break;
							
						case Paused:
							updatePlayPauseButtons(false);
							
							if (blinker != null) {
								blinker.start();
							}
			
							break;
							
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							// Preparing shows the pause button just like Playing, and resets the
							// progress to zero for the new track.
							updatePlayPauseButtons(true);
							
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");
							
							break;
							
						case Stopped:
							if (seekBar == null) {
				 				seekBar = (SeekBar) findViewById(R.id.seekbar);
				 			}
				 			
				 			if (seekBar != null) { 							
								seekBar.setProgress(0);
							}
							
							setCurrentTimeText("0:00");							
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// A title that is unset or already shows no_track is kept; any other
							// title is blanked.
							if (statusText != null &&
								! statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							
							break;
							
						default:
							break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
									
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanraro.maher.broadcast.POSITION_CHANGED".equals(audioIntentAction)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.lanraro.maher.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.lanraro.maher.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioIntentAction)) {
					String nowPlayingText = intent.getStringExtra("com.lanraro.maher.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text that arrives while the service
					// is stopped is blanked, unless the current title is unset or already shows
					// no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
								! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
										
					setTitleText(nowPlayingText);
				} else if ("com.lanraro.maher.broadcast.TRACK_CHANGED".equals(audioIntentAction)) {
					// Nothing to update
				} else if ("com.lanraro.maher.broadcast.ERROR".equals(audioIntentAction)) {
					String errorMessage = intent.getStringExtra("com.lanraro.maher.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanraro.maher.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report
			} else if ("com.lanraro.maher.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to report
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old one: true when the service has no playlist or the same playlist.
				boolean preserveState = audioService != null &&
										(audioService.getPlaylist() == null ||
											audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Copy the saved repeat and shuffle modes to the new playlist.
				Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio270646_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					updateFromServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					if (preserveState) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
				}
				
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean preserveState = audioService != null &&
										(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Copy the saved repeat and shuffle modes to the new playlist.
				Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio270646_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					updateFromServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Hands the loaded playlist back to the manager to save it under the same file
					// name.
					savePlaylistAsync();

					if (preserveState) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
					
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
					        		blinker.start();
					        	}
							}
						}
					}
				}
			} else if ("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or unusable saved playlist falls back to expanding from the resource
				// arrays, which also shows the spinner.
				expandPlaylist();
			} else if ("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValueString = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.STATUS");
				if (statusValueString != null) {
					// valueOf throws if the status names no PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(statusValueString);
					switch (statusValue) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * The intent carries only the file name, so this playlist is first set as the manager's
	 * current playlist before the service is started.
	 */
	private void savePlaylistAsync() {
		Intent intent = new Intent(
							"com.lanraro.maher.Audio270646.PlaylistManager.action.SAVE",
							null,
							this,
							Audio270646_PlaylistManager.class);
		intent.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", "Audio270646_playlist.json");
		Audio270646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Compares the cache service's records with the playlist on a background thread and reports
	 * whether any record changed. activity must be set before execute, and its fields are read
	 * directly. For each cached track, the downloaded flag is cleared unless the cache is kept and
	 * the file still exists. With the audio service connected, queued tracks may start
	 * downloading, stale PLAYING or STREAMING records become STOPPED, and the service's current
	 * track is marked STREAMING, PLAYING or PAUSED.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio270646 activity;
		
		@Override
        protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			
			// Update the cache files as needed
			if (activity.playlist != null &&
				activity.audioCacheService != null) {
				boolean preserveCache = CachePolicy.shouldKeepCache();
				boolean autoDownload = CachePolicy.shouldAutoDownload();
							
				if (activity.audioService != null) {
					// See if the service is currently playing a track from the current
					// list. If it is then we have to make sure the cache service knows
					// it is playing.
					boolean isPlayingThisList = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					// When another playlist is playing, AudioItem.empty() is used for the
					// comparison, so no track of this list counts as the current one.
					AudioItem currentServiceItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int length = activity.playlist.size();
					// Each loop stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < length && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String uri = audioItem.uri;			
							boolean isCurrentServiceItem = audioItem.matches(currentServiceItem);
						
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Example: a downloaded record with keep-cache on and its file
								// present is left as is; with keep-cache off or the file missing,
								// downloaded becomes false and changed becomes true.
								if (cacheItem.downloaded &&
									! (preserveCache &&
										(activity.audioCacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(uri))).exists()))
								) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download starts only queued tracks that are cacheable and
								// not live.
								if (autoDownload &&
									cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() &&
										! audioItem.type.isLive()) {
										activity.audioCacheService.startDownload(audioItem.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									if (! isPlayingThisList || !isCurrentServiceItem) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							
							// Make sure the currently playing track is flagged as such for the cache
			   	 			if (isPlayingThisList && isCurrentServiceItem) {
			   	 				if (activity.audioService.isPlaying()) {
			   	 					if (activity.audioService.isStreaming()) {
			   	 						activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			   	 						changed = true;
			   	 					} else {
			   	 						activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			   	 						changed = true;
			   	 					}
			   	 				} else if (activity.audioService.isPaused()) {
			   	 					activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
			   	 					changed = true;
			   	 				}
			   	 			}
			   	 		}
			   	 	}
				} else {
					int length = activity.playlist.size();
					for (int i = 0; i < length && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
				
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded &&
									! (preserveCache &&
										(activity.audioCacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(uri))).exists()))
								) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
		 	}
		 	
		 	// Boxed because the task's result type is Object; onPostExecute unboxes it.
		 	return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
        	Boolean changed = (Boolean) result;
        	// A cancelled task never touches the adapter; otherwise the rows are redrawn only when
        	// some record changed.
        	if (! isCancelled()) {
	        	if (changed) {
	        		if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
	        	}
	        }
        }
        	
        @Override
        protected final void onCancelled() {
        	
        }
    }
	
	private static String analyticsEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int longClickPosition) {
		// Each item's id is the row position and its group id is the action, which
		// onContextItemSelected decodes. The info entry is added only when the item exists, and
		// the ringtone entry also needs telephony. An invalid position or a missing playlist
		// leaves the menu without items.
		if (playlist != null) {
			if (playlist.isValidIndex(longClickPosition)) {
				AudioItem selectedAudioItem = playlist.itemAt(longClickPosition);
				
				if (selectedAudioItem != null) {
					menu.setHeaderTitle(selectedAudioItem.title);
					menu.add(CONTEXT_MENU_INFO_GROUP_ID, longClickPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(
						CONTEXT_MENU_RINGTONE_GROUP_ID, 
						longClickPosition, 
						0, 
						R.string.audio_context_menu_ringtone
					);
				}
				
				if (notificationEnabled) {
					menu.add(
						CONTEXT_MENU_NOTIFICATION_GROUP_ID,
						longClickPosition, 
						0,
						R.string.audio_context_menu_notification_sound
					);
				}
				
				if (alarmEnabled) {
					menu.add(
						CONTEXT_MENU_ALARM_GROUP_ID,
						longClickPosition, 
						0,
						R.string.audio_context_menu_alarm_sound
					);
				}
				
				if (shareEnabled) {
					menu.add(
						CONTEXT_MENU_SHARE_GROUP_ID,
						longClickPosition, 
						0,
						R.string.audio_context_menu_share
					);
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
        	return;
        }
            
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio270646_activity_title);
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
		// Parent activity class names come from the activity_000_classes string array.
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
    	// 50 is the request code used by requestWriteSettings. When access is now granted and a
    	// request is pending, the flow continues with the storage permission check; otherwise the
    	// pending request is dropped. Every request code is then passed to super.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
				// Set the ringtone, etc
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					checkPermissionThenSet(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
   	public void onBackPressed() {
   		super.onBackPressed();
   	}
	
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int viewId = view.getId();
		
			// Play gives the local playlist to the service and plays its current index, or 0
			// without a playlist. Pause and stop only send their actions to the service.
			if (viewId == R.id.play) { 
			    if (audioService != null) {
			    	audioService.setPlaylist(playlist);
			    	audioService.playIndex = 0;
			            
					Intent intent = new Intent(audioService.getPlayAction(),
											null,
											this,
											audioService.getClass());
					intent.putExtra("com.lanraro.maher.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.lanraro.maher.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					analyticsEventName();
					getActivityTitleForAnalytics();
				} 
			} else if (viewId == R.id.pause) { 
			    if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				} 
			} else if (viewId == R.id.stop) { 
			    if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				} 
			} else if (viewId == R.id.prev) { 
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise they just move the local playlist's current index and redraw the rows,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio270646.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) { 
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.PlayAdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio270646.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The current mode is read from preferences rather than from the playlist, so the
				// toggle always starts from the last saved value.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
        // The item id is the row position and the group id selects the action; an id of -1 and any
        // unknown group go to super. Ringtone, notification and alarm first need write-settings
        // access on API 23 and later, and then the storage permission. Known groups return true
        // even when they do nothing because the playlist or service is missing.
        int longClickPosition = item.getItemId();
        if (longClickPosition != -1) {
            handled = true;
            
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE_GROUP_ID:
                	if (ringtoneEnabled) {
	                	if (canWriteSettings()) {
							checkPermissionThenSet(PERMISSION_SET_AS_RINGTONE, longClickPosition);
						} else {
							requestWriteSettings(PERMISSION_SET_AS_RINGTONE, longClickPosition);
						}
					}
                    break;
                case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
                	if (notificationEnabled) {
	                	if (canWriteSettings()) {
							checkPermissionThenSet(PERMISSION_SET_AS_NOTIFICATION, longClickPosition);
						} else {
							requestWriteSettings(PERMISSION_SET_AS_NOTIFICATION, longClickPosition);
						}
					}
                    break;
                case CONTEXT_MENU_ALARM_GROUP_ID:
                	if (alarmEnabled) {
	                	if (canWriteSettings()) {
							checkPermissionThenSet(PERMISSION_SET_AS_ALARM, longClickPosition);
						} else {
							requestWriteSettings(PERMISSION_SET_AS_ALARM, longClickPosition);
						}
					}
                    break;
                case CONTEXT_MENU_SHARE_GROUP_ID:
                	if (shareEnabled) {
	                	Intent intent = null;
	                	if (playlist != null) {
		                	AudioItem audioItem = playlist.itemAt(longClickPosition);
		                	if (audioItem != null) {
		                		String text = buildNowPlayingText(audioItem);
			            		// An empty text is replaced by listening_to with the accent
			            		// color's name.
			            		if (text.length() == 0) {
			            			text = getString(R.string.listening_to, AppUtils.getColorName(this, accentColor));
			            		}
			            		
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
		                	}
		                	else
		                	{
		                		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                	}
		            	}
		            	else
		            	{
		            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            	}
	            	
		            	if (intent != null) {
            				startActivity(intent);
            			}
            		}
                    break;
                case CONTEXT_MENU_INFO_GROUP_ID:
                	if (playlist != null) {
	                	final AudioItem audioItem = playlist.itemAt(longClickPosition);
	                	if (audioItem != null) {
	        				// Must be stored before showDialog, because onPrepareDialog reads
	        				// trackInfoItem to pick and start a loader.
	        				trackInfoItem = audioItem;
	        				
	        				showDialog(ACTIVITY_GETTING_TRACK_INFO_DIALOG);
						}
					}
                    break;
                
                // Play online
                case PLAYLIST_PLAY_ONLINE_GROUP_ID:
                	if (playlist != null) {
	                	AudioItem selectedAudioItem = playlist.itemAt(longClickPosition);
						if (selectedAudioItem != null &&
							selectedAudioItem.isCacheable() &&
							! selectedAudioItem.type.isLive()) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true is sent to the cache
                            // service. Live and non-cacheable tracks are skipped.
                            if (audioCacheService != null) { 
                				audioCacheService.startDownload(selectedAudioItem.uri, false, true);
                			} else {
								Intent intent = new Intent(
													"com.lanraro.maher.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.lanraro.maher.extra.FROM_URI", selectedAudioItem.uri);
								intent.putExtra("com.lanraro.maher.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
	                
	                break;
                
                // Download
                case PLAYLIST_DOWNLOAD_GROUP_ID: {
                	if (playlist != null) {
	                	AudioItem selectedAudioItem = playlist.itemAt(longClickPosition);
						if (selectedAudioItem != null &&
							selectedAudioItem.isCacheable() &&
							! selectedAudioItem.type.isLive()) {
                            // Same as play online, but AUTOPLAY is false.
                            if (audioCacheService != null) { 
                				audioCacheService.startDownload(selectedAudioItem.uri, false, false);
                			} else {					
								Intent intent = new Intent(
													"com.lanraro.maher.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
								intent.putExtra("com.lanraro.maher.extra.FROM_URI", selectedAudioItem.uri);
								intent.putExtra("com.lanraro.maher.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
	                break;
				}
				
				// Cancel download
				case PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedAudioItem = playlist.itemAt(longClickPosition);
						if (selectedAudioItem != null) {
							audioCacheService.cancelDownload(selectedAudioItem.uri);
						}
					}
					break;
                
                // Play
                case PLAYLIST_PLAY_GROUP_ID:
                	playTrackAt(longClickPosition);
                	analyticsEventName();
                	getActivityTitleForAnalytics();
                	break;
                
                // Resume
                case PLAYLIST_RESUME_GROUP_ID:
                	playTrackAt(longClickPosition);
                	analyticsEventName();
                	getActivityTitleForAnalytics();
                	break;
                
                // Pause
                case PLAYLIST_PAUSE_GROUP_ID: {
                	// Acts only when the long-pressed row is the track playing in this same
                	// playlist; otherwise nothing happens.
                	if (audioService != null && playlist != null) {
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isPlayingIndex(longClickPosition)) {
                			audioService.playIndex = 0;
                			audioService.setResumePosition(false);
                			
					    	Intent intent = new Intent(audioService.getPauseAction(),
											null,
											this,
											audioService.getClass());
							startService(intent);
	            		}
                	}
                	break;
				}
				
                // Stop
                case PLAYLIST_STOP_GROUP_ID: {
                	if (audioService != null && playlist != null) {
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isPlayingIndex(longClickPosition)) {
                			audioService.playIndex = 0;
                			audioService.setResumePosition(false);
                			
					    	Intent intent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
							startService(intent);
	            		}
                	}
                	break;
                }
                
                // Restart
				case PLAYLIST_RESTART_GROUP_ID: {
					// If the row is the track this playlist is playing, the service seeks to 0 and
					// the rows are redrawn. In both cases, when the cache service is bound, the
					// track's size is set to 0 and the rows are redrawn.
					if (audioService != null &&
						playlist != null) {
						boolean needsListUpdate = false;
                		if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                			playlist.isPlayingIndex(longClickPosition)) {
                			audioService.playIndex = 0;
                			audioService.setResumePosition(false);
                			audioService.seekTo(0);
                			
                			// Make sure download cache listener gets called
                			if (audioCacheService != null) {
                				audioCacheService.setSize(playlist.uriAt(longClickPosition), 0);
                			}
                			
                			needsListUpdate = true;
                		}
                		else if (audioCacheService != null) {
                			// Make sure download cache listener gets called
                			audioCacheService.setSize(playlist.uriAt(longClickPosition), 0);
                			needsListUpdate = true;
                		}
                		
                		if (needsListUpdate) {
                			RecyclerView.Adapter adapter = recyclerView.getAdapter();			
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
                		}
					}
                break;
				}
				
                // Delete
                case PLAYLIST_DELETE_GROUP_ID:
                	if (playlist != null) {
	                	AudioItem selectedAudioItem = playlist.itemAt(longClickPosition);
						if (selectedAudioItem != null) {
							// Deletes through the bound cache service, or sends a DELETE intent to
							// it when it is not bound.
							if (audioCacheService != null) {
	                			audioCacheService.deleteCachedFile(selectedAudioItem.uri);
	                		}
	                		else
	                		{							
								Intent intent = new Intent(
									"com.lanraro.maher.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.lanraro.maher.extra.FROM_URI", selectedAudioItem.uri);
								startService(intent);
							}
						}
					}
					
					break;
					
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
		
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the views and listeners, restores the track-info and menu state, then obtains
		// the playlist. An expandable playlist is loaded by the manager and arrives by broadcast;
		// any other playlist is built straight from the resource arrays and shown. If the manager
		// is already loading or expanding, nothing new is started and only the flags and spinner
		// are restored. Binding the service and registering receivers happen in onStart.
		boolean trackInfoPending = false;
		
	    super.onCreate(savedInstanceState);
    
    	setToolbarTitle(R.string.Audio270646_activity_title);
    	
    	ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id given in its own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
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
			
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
	    // The layout must contain R.id.recycler; later code uses recyclerView without null checks.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	 	
	 	if (accentColor == -1) {
	 		accentColor = AppUtils.getAccentColor(this);
	 	}
	    
	    // Restore instance state	    
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	// Either a fetch in progress or a dialog already showing counts as pending, which
	    	// changes the allowed age in the load below.
	    	trackInfoPending = trackInfoItem != null || showingTrackInfo;
	    	
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	
	    	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");				
	    	needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    // onCreate never starts playback; only a later setter of this flag could.
	    startPlaybackPending = false;
	    
	    // Load the playlist
	    if (! Audio270646_PlaylistManager.isLoadingOrExpanding(this)) {
	    	// isExpandable inspects the track type and file arrays; an expandable list also keeps
	    	// the refresh menu item.
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio270646_track_types, R.array.Audio270646_track_files);
			if (playlistExpandable) {
				// While track info is pending or showing, the allowed age passed to the manager is
				// 0 instead.
				needsRefresh = true;
				// A saved playlist older than one day is reloaded
		     	loadPlaylist(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
		    } else {
				// Not expandable: the playlist is built synchronously from the four resource
				// arrays with the saved modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = "Audio270646/playlist_753869_540178_270646";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
							this,
							R.array.Audio270646_track_files,
							R.array.Audio270646_track_titles,
							R.array.Audio270646_track_descriptions,
							R.array.Audio270646_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerName =	this.getClass().getName();
				playlist = resourceBuilder.build();
				
		    	refreshList();
		    }
	    }
	    else
	    {
	    	// On a fresh start while the manager is busy, the flags are derived again; after
	    	// recreation they came from the bundle.
	    	if (savedInstanceState == null) {
	    		// Don't reload the playlist unless configuration is changing
	    		// (on orientation change)
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio270646_track_types, R.array.Audio270646_track_files);
				needsRefresh = playlistExpandable;
	    	}
	    	
	    	// The spinner is shown only for an expansion in progress, not for a plain load.
	    	if (Audio270646_PlaylistManager.isExpanding(this)) {
	    		showRefreshSpinner();
	    	}
	    }
	    
	    // The hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    AdManager.init(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	    	
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady repeats this with its
		// accent color.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id; removeDialog discards it, so the next showDialog
		// builds it again.
		Dialog dialog = null;

		switch (id) {
			case ACTIVITY_GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {						
						// Cancelling the progress dialog cancels the loader and forgets the item,
						// but only while a loader exists.
						if (trackInfoLoader != null) {
			    			trackInfoLoader.cancel(true);
			    			trackInfoLoader = null;
			    			trackInfoItem = null;
			    			removeDialog(ACTIVITY_GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
            break;
			
			case ACTIVITY_TRACK_INFO_DIALOG:            
				// Kept in a field so that updateTrackInfoViews and onSaveInstanceState can reach
				// the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio270646.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    						@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
    						@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
    		break;				
			
			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pins the share action with its icon or removes it, and keeps the refresh item only for
		// expandable playlists. A spinner requested before the menu existed is shown now that
		// refreshItem is set.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareVisible) {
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
		
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy() {
  		super.onDestroy();	
    	
    	// Cancels any running track info loader and drops the service reference after the base
    	// class has run.
    	if (trackInfoLoader != null) {
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;
    	}
    			
    	trackInfoItem = null;
    	
    	audioService = null;	  
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
	    // goto_current_track only shows a toast. Repeat items count as handled only when a
	    // playlist exists. Shuffle items are applied without being marked handled, so they also
	    // reach super.
	    switch (item.getItemId()) {
	    	case R.id.goto_current_track:
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		
	    		handled = true;
	    		break;
	    			
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
				
			case R.id.refresh:
				savePlaybackState();
				// The scroll position is saved first, so refreshList can return to it once the
				// expanded playlist arrives.
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				
	    		handled = true;
	    		break;
			
			case R.id.share: {
				String text = "";
			    // Share prefers the service's now-playing text, adding the uri when it is shown;
			    // otherwise it uses the local current item, and finally the accent color's name.
			    if (audioService != null &&
					audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
			
					if (nowPlayingText != null &&
						nowPlayingText.length() > 0 &&
						! nowPlayingText.equals(getString(R.string.no_track))) {						
						text = getString(R.string.listening_to, nowPlayingText);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUrl()) {							
						if (text.length() > 0) {
							text += " ";
						}
						
						text += audioItem.uri;
					}
				}
				else if (playlist != null) {
					// -1 means the playlist has no current item, which leaves the text empty.
					if (playlist.currentIndex() != -1) {
						AudioItem audioItem = playlist.currentItem();
						text = buildNowPlayingText(audioItem);
					}
		    	}
		    	
		    	if (text.length() == 0) {
	    			text = getString(R.string.listening_to, AppUtils.getColorName(this, accentColor));
	    		}
	    		
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				
				handled = true;
			}
			
			break;
	    	
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		break;
	    	
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		break;
	    	
	    	case R.id.stop:
			    if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
											null,
											this,
											audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
				
	    	default:
	    		break;
		}
		
		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The list position and playback state are saved every time the screen leaves the
		// foreground.
		savePlaybackState();		
		
		retainedInstance = false;
	}
	
	/**
	 * Fills the info dialog's views from the trackInfo* fields and hides every section whose text
	 * is empty.
	 */
	void updateTrackInfoViews() {
			// Does nothing unless the dialog is meant to be showing and its view has been
			// inflated.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else
						{
							// An empty title is replaced with the no-title text instead of being
							// hidden like the other sections.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}		    					
    						
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}						
    				}
					else
					{
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}						
					}
    						
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}						
    				}
					else
					{
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}						
					}
    						
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}						
    				}
					else
					{
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}						
					}
    						
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}						
    				}
					else
					{
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}						
					}
    						
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog lays out the new
							// text; before layout the content height is not known and scrollTo
							// would have no effect.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
 									public final void run() {
 										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}						
    				}
					else
					{
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}						
					}
				}
			}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Runs before each display. For the info dialog it refills the views. For the progress
		// dialog it starts a loader for trackInfoItem: live streams use the remote loader unless
		// isNewBadHtml rejects the uri, in which case empty info is shown at once; assets open the
		// file under the playlist folder; other items load by uri. Results return through the
		// listeners to showTrackInfoDialog.
		if (id == ACTIVITY_TRACK_INFO_DIALOG) {
			updateTrackInfoViews();
		} else if (id == ACTIVITY_GETTING_TRACK_INFO_DIALOG) {
			final AudioItem audioItem = trackInfoItem;
			
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// Only try to load the stream metadata for URIs that are not
					// known to return bad HTML.
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						
						RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(new Audio270646_StreamInfoListener(this, audioItem));
						trackInfoLoader = remoteLoader;
						remoteLoader.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfoDialog(audioItem, TrackInfo.empty());
					}
				} else {
					// Start loading the track info; the dialog is shown when it finishes.
					trackInfoItem = audioItem;
					TrackInfoListener trackInfoListener = new TrackInfoListener(audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(trackInfoListener);
						trackInfoLoader = assetLoader;
						
						try {	
							String filenameBase = audioItem.uri;
    						String folder = playlist.folder;
    						// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
    						// or empty folder leaves just the uri.
    						String filepath = folder != null && !"".equals(folder) ? folder + "/" + filenameBase : filenameBase;
    						
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
			    		} catch (IOException e) {
							// On failure the request is cleared and TrackInfoFailure is posted
							// through the handler, so the progress dialog is replaced after this
							// preparation returns.
							e.printStackTrace();
							trackInfoLoader = null;
						    trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoFailure(audioItem));
							}
						}
					} else {
						FileTrackInfoLoader fileLoader = new FileTrackInfoLoader(trackInfoListener);
						trackInfoLoader = fileLoader;
						fileLoader.execute(new String[] { audioItem.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is simply removed.
				handler.post(new TrackInfoMissing());				    				
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the entries matching the saved shuffle and repeat modes are
		// checked; an unknown repeat mode checks Off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				MenuItem item = subMenu.findItem(
							shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
	 	
	 	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_SET_AS_* code; on a grant the pending track is set
        // with the matching RingtoneManager type. The pending request is cleared afterwards
        // whatever the result, including for codes passed to super.
        switch (requestCode) {
            case PERMISSION_SET_AS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                } 
                
                break;
            
            case PERMISSION_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                } 
                
                break;
            
            case PERMISSION_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                } 
                
                break;
            
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }

		pendingRequestCode = -1;
		pendingRequestArg = -1;
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only attempt to expand the playlist when it originally
		// contained unexpanded entries.
		if (playlistExpandable) {
			AdManager.resume();
			
			// EXPANDED triggers a new expansion and SAVED a reload that accepts a save up to one
			// day old; other statuses start nothing.
			PlaylistStatus status = Audio270646_PlaylistManager.getStatus(this);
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
		retainedInstance = true;
			
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Writes the fields that onCreate restores, under the same keys, so renaming a key means
    	// changing both places. The scroll offset is read from the live dialog only while it
    	// shows; otherwise the key is absent and onCreate falls back to 0.
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// Persist state	    	
    	if (trackInfoItem != null) {
	    	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
	    
	    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
	    
	    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		// Binds the audio service once, with serviceBinding guarding against a second bind before
		// the connection arrives, registers the three receivers, and refreshes the seek bar. The
		// bind completes later in onServiceConnected.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
	    
			Intent intent = new Intent(
	      			"com.lanraro.maher.audio.action.START",
	      			null,
	      			Audio270646.this,
	      			AudioService.class);
			intent.putExtra("com.lanraro.maher.extra.PLAYER_TYPE", 0);
       
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter	audioIntentFilter = new IntentFilter("com.lanraro.maher.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.lanraro.maher.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.lanraro.maher.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.lanraro.maher.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.lanraro.maher.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio270646.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
		
		if (setRingtoneReceiver == null) {
			IntentFilter	setRingtoneIntentFilter = new IntentFilter("com.lanraro.maher.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.lanraro.maher.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio270646.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
		
		if (playlistManagerReceiver == null) {
			IntentFilter	playlistManagerFilter = new IntentFilter("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio270646.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
		
		// Update the seek bar
        updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Only attempt to save the playlist when it originally
		// contained unexpanded entries.
		if (playlistExpandable && ! Audio270646_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistAsync();
		}
				
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// Only unbinds after a completed connection; the flags are cleared so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Nulling these makes the next updateSeekBar look the views up again and rewrite the title
		// from the service.
		titleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		// A real swatch also colors the music controls background; the accent then drives
		// applyThemeColors, where -1 falls back to the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void setContentView() {
    	// Supplies audio_main, the layout holding the recycler, the music controls stub and the ad
    	// layout that onCreate looks up.
    	setContentView(R.layout.audio_main);
	}
}
