/*
 * Runs playlist load, expand and save jobs one intent at a time on IntentService's worker thread.
 * It reports each outcome through broadcasts and a status string saved in private shared
 * preferences, which the static helpers read without a running instance. The current playlist
 * lives in a static field: LOAD and EXPAND replace it on success, while SAVE, and EXPAND with
 * SAVE_AFTER_EXPANDING, write it to a file. CANCEL is acted on in onStartCommand on the main
 * thread; it marks the volatile job fields, which the worker checks after each step. onDestroy
 * also cancels unfinished work unless a save is running.
 */
package com.lanraro.maher;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270645_PlaylistManager extends IntentService
{	
	// Base of the shared preferences name, actions and broadcasts
	//
	private static final String PACKAGE_NAME = "com.lanraro.maher.Audio270645";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = PACKAGE_NAME + ".PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_SHARED_PREFERENCE_NAME = "STATUS";
	
	/**
	 * In-memory copy of the last status written by setStatus; volatile because the worker thread
	 * writes it and onDestroy reads it on the main thread. The ERROR and PLAYLIST_NOT_LOADED
	 * broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The load or save job and the expand job in progress, kept so that onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so that the playlist outlives a single service instance and can be read through
	 * getPlaylist and replaced through setPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio270645_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio270645_PlaylistManager");
		
	}
	
	public static interface Action
	{
		public static final String LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
		
		public static final String EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";

		public static final String SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
		
		public static final String CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	}
	
	public static interface Broadcast
	{
		// The base broadcast
		//
		public static final String PLAYLIST_MANAGER_EVENT = PACKAGE_NAME + ".PlaylistManager.broadcast";
		
		public static final String ERROR = PLAYLIST_MANAGER_EVENT + ".ERROR";
		
		public static final String PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_EVENT + ".PLAYLIST_NOT_LOADED";
		
		public static final String PLAYLIST_LOADED = PLAYLIST_MANAGER_EVENT + ".PLAYLIST_LOADED";
		
		public static final String PLAYLIST_EXPANDED = PLAYLIST_MANAGER_EVENT + ".PLAYLIST_EXPANDED";
		
		public static final String PLAYLIST_SAVED = PLAYLIST_MANAGER_EVENT + ".PLAYLIST_SAVED";
	}
	
	static public interface Extra
	{
		// Extras are not prefixed with the activity name
		public static final String Prefix = "com.lanraro.maher.PlaylistManager.extra.";
		
		public static final String FILENAME = Prefix + "FILENAME";
		
		public static final String STATUS = Prefix + "STATUS";
		
		public static final String PLAYLIST_ID = Prefix + "PLAYLIST_ID";
		
		public static final String FILES_RES_ID = Prefix + "FILES_RES_ID";
		public static final String TITLES_RES_ID = Prefix + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = Prefix + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = Prefix + "TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = Prefix + "SAVE_AFTER_EXPANDING";
		
		public static final String MAX_AGE_MILLISECS = Prefix + "MAX_AGE_MILLISECS";
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Reads the saved status, so the answer reflects the last job even when no service instance is
	 * running; valueOf throws IllegalArgumentException if the stored string is not an enum
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_SHARED_PREFERENCE_NAME))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString(PLAYLIST_MANAGER_STATUS_SHARED_PREFERENCE_NAME,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStatus(context);
		
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStatus(context);
		
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus savedStatus = getStatus(context);
		
		return savedStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call made after a
	 * broadcast sees the status that came with it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_SHARED_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is always present; the filename and playlist-id extras are left out when
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Broadcast.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extra.STATUS, status.name());
		if (filename != null)
		{
			i.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
	
	/**
	 * Returns null unless the read succeeded and the file is fresh enough. A cancelled read without
	 * an exception leaves the status unchanged, and a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
    		try
    		{
    			// The time is taken before load so that age is measured from the start of the
    			// read. With maxAge 86,400,000 and a timestamp two days old, the age is
    			// 172,800,000, which is over maxAge, so the status is STALE and null is returned.
    			// A negative age also counts as stale, and a maxAge of 0 or less turns the check
    			// off.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			
    			if (!loader.isCancelled() && !loader.isFailed())
    		    {
    		    	long age = now - loader.timestamp;

    		    	// If > 0 then only load it if it isn't too stale
    		    	//
    		    	if (maxAge > 0 && (age < 0 || age > maxAge))
    		    	{
    		    		setStatus(PlaylistStatus.STALE);
    		    	}
    		    	else
    		    	{
	    				playlist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
    		    	}
    		    }
    			else if (loader.isFailed())
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e)
    		{
   				// FileNotFoundException is a subclass of IOException, so it must be caught first
   				// to get its own NOT_FOUND status.
   				setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
   				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// ERROR broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader == null)
			{
				return;
			}
    		try
    		{
    			loader.save(this, filename);
    			
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast that the playlist has been saved
				
				Intent i = new Intent();
				i.setAction(Broadcast.PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Extra.FILENAME, filename);
				sendBroadcast(i);
				// Returning here skips the error path below; an IOException from save falls
				// through to it.
				return;
    		}
    		catch (IOException e)
			{
	 			e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String action = intent.getAction();
		if (Action.LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;
			
			String filename = intent.getStringExtra(Extra.FILENAME);
			// Load it if it is less than 1 day old by default
			//
			long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS,
				86400000 /* 1 day */);
			
			if (null != filename && !"".equals(filename))
			{
				playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked first, so a cancel that arrives during the load is
				// reported as CANCELLED_LOADING even if the load finished; an expander left from
				// an earlier EXPAND in this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(Broadcast.PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(playlist);
						i.putExtra(Extra.FILENAME, filename);
						sendBroadcast(i);
					}
				}
				else
				{
					// Reached when loadPlaylist returned null without a cancel, so the STATUS
					// extra carries the reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent i = new Intent();
					i.setAction(Broadcast.PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Report why it was not loaded
					i.putExtra(Extra.STATUS, status.name());
					i.putExtra(Extra.FILENAME, filename);
					sendBroadcast(i);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
			}
		}
		else if (Action.EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// EXPAND needs a playlist from an earlier LOAD or setPlaylist; without one, it reports
			// ERROR_EXPANDING with no ids.
			Playlist sourcePlaylist = getPlaylist();
			
			if (sourcePlaylist != null)
			{
				String sourcePlaylistId = sourcePlaylist.id;
				
				// Set defaults to fail if not set by the Intent
				//
				int filesResourceId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(Extra.FILENAME);
				
				boolean saveAfter = false;
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false))
				{
					saveAfter = true;
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, sourcePlaylist.id);
				}
				else if (sourcePlaylist != null)
				{
        					Resources resources = getResources();
        					if (resources != null)
        					{
        						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
        						if (expander != null)
        						{
	        						// 0 is never a valid resource id, so a missing extra makes
	        						// getStringArray throw Resources.NotFoundException, and the
	        						// playlist stays null to report ERROR_EXPANDING.
	        						try
	        						{
		        						String[] files = resources.getStringArray(filesResourceId);
		        						String[] titles = resources.getStringArray(titlesResourceId);
		        						String[] descriptions = resources.getStringArray(descriptionsResourceId);
		        						String[] types = resources.getStringArray(trackTypesResourceId);
										
		        						// Metadata is copied from the source playlist; the tracks
		        						// come from four string-array resources read in parallel.
		        						expander.author = sourcePlaylist.author;
		        						expander.info = sourcePlaylist.info;
		        						expander.description = sourcePlaylist.description;
		        						expander.image = sourcePlaylist.image;
										
		        						playlist = expander.addTracks(files, titles, descriptions, types).build();
	        						}
	        						catch (Resources.NotFoundException e)
	        						{
	        						}
        						}
        					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, sourcePlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(Broadcast.PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(playlist);	
						i.putExtra(Extra.PLAYLIST_ID, playlist.id);
						sendBroadcast(i);
					}
					if (saveAfter)
					{
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, sourcePlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
			}
		}
		else if (Action.SAVE.equals(action))
		{
			// savePlaylist sets SAVING again and handles a null playlist itself.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(getPlaylist(), intent.getStringExtra(Extra.FILENAME));
		}
		else if (Action.CANCEL.equals(action))
		{	
			// Handled in onStartCommand
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker; the CANCEL intent itself is still queued and does nothing in
		// onHandleIntent.
		if (intent != null && Action.CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// loadPlaylist checks isCancelled after load returns.
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Only quit now if this is a cancel
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
    public void onCreate()
    {
		super.onCreate();
    }


    @Override
    public void onDestroy()
    {
    	// An in-progress load is cancelled only when the last status is not SAVING, so a save
    	// started from SAVE or after an expand can finish.
    	if (status != PlaylistStatus.SAVING)
    	{
    		// Don't cancel an ongoing save
    		//
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    		{
   				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
   			}
    	}
    	// The expander is cancelled whatever the status is.
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
       		expander.cancel();
   		}
   		super.onDestroy();
    }
}
