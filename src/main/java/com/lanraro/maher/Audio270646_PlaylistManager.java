/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest playlist in a static field that callers share, and writes each step's status
 * to private shared preferences so that other components can poll it through the static checks.
 * LOAD reads a file and accepts it only if its timestamp is within a maximum age. EXPAND builds a
 * fuller playlist from the current one plus four string-array resources, and can then save it;
 * SAVE writes the current playlist. Results go out as default-category broadcasts, and a CANCEL
 * seen in onStartCommand on the main thread flags work that the worker checks after each step.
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

public class Audio270646_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus, which broadcastError and onDestroy read. It is
     * volatile because the worker thread writes it while main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Helper for the load or save in progress, replaced by each of them. It is kept in a field so
     * that onStartCommand and onDestroy, on the main thread, can mark it cancelled mid-operation.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Builder from the latest EXPAND, kept for the same main-thread cancellation as the file
     * helper.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set true only by a CANCEL in onStartCommand and never set back to false in this class, so
     * later LOAD and EXPAND requests on the same instance see it as well.
     */
    private volatile boolean cancelled;
    /**
     * Static so that it outlives the service instance; LOAD and EXPAND replace it on success,
     * EXPAND starts from it, and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    public Audio270646_PlaylistManager() {
        super("Audio270646_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the load succeeds and the file is fresh. Status ends as STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING, or stays LOADING if the loader reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Published to the field before load runs, so a CANCEL arriving meanwhile can flag this
        // exact loader.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before the load, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!(fileLoader.isCancelled() || fileLoader.isFailed())) {
                    long loadedAge = now - fileLoader.timestamp;
                    // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now is stale and yields null. A timestamp in the future gives a
                    // negative age and is also stale, and any maxAgeMillis of zero or less turns
                    // the age test off.
                    if ((maxAgeMillis > 0) && ((loadedAge < 0) || (loadedAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value that setStatus persists, so any component sees the latest step even after
     * this instance is gone, and gets UNKNOWN when nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences data = contextWrapper.getSharedPreferences("com.lanraro.maher.Audio270646.PlaylistManager", Context.MODE_PRIVATE);
        if ((data != null) && (data.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it skips straight to
     * ERROR_SAVING plus an error broadcast. A successful save sets SAVED and broadcasts
     * PLAYLIST_SAVED, and an IOException is logged and then reported as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field; onDestroy leaves it alone while the status is SAVING,
            // but a CANCEL in onStartCommand still flags it.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the name under the key that getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences data = getSharedPreferences("com.lanraro.maher.Audio270646.PlaylistManager", Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor dataEditor = data.edit();
            if (dataEditor != null) {
                dataEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value; the blocking write runs on the worker thread.
                dataEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers set the error status first and then call
        // this.
        broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These checks read the persisted status, so they report the last stored step, which may come
     * from an instance that no longer runs.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Only a pending or running loader is flagged, and never during SAVING, so a write under
        // way is not marked cancelled here.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within a process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        boolean saveAfterExpanding;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanraro.maher.Audio270646.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME");
                // 1000 * 60 * 60 * 24 = 86,400,000 fits in an int before it is widened to long.
                long maxAge = intent.getLongExtra("com.lanraro.maher.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);  // try & refresh daily
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes first, so a playlist loaded just before a CANCEL is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio270646_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING,
                            // which tells receivers why nothing was loaded.
                            broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lanraro.maher.Audio270646.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a setCurrentPlaylist call during the build does not change
                // the source mid-expansion.
                Playlist partialPlaylist = currentPlaylist;
                String partialPlaylistId = null;
                if (partialPlaylist != null) {
                    partialPlaylistId = partialPlaylist.id;
                    // An id missing from the intent defaults to 0, which makes getStringArray
                    // throw and ends in ERROR_EXPANDING.
                    int namesResId = intent.getIntExtra("com.lanraro.maher.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lanraro.maher.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.lanraro.maher.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.lanraro.maher.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME");
                    saveAfterExpanding = false;
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.lanraro.maher.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A request flagged cancelled before building skips the build; the !cancelled
                    // guard below then stops it from also reporting ERROR_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                    } else {
                        if (partialPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before the resource reads so that a CANCEL
                                // can reach it; the metadata copied below carries the partial
                                // playlist's details into the result.
                                expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                                if (expander != null) {
                                    // A missing id throws Resources.NotFoundException, and the
                                    // playlist stays null to report ERROR_EXPANDING.
                                    try {
                                        String[] names = resources.getStringArray(namesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descResId);
                                        String[] types = resources.getStringArray(typesResId);

                                        expander.author = partialPlaylist.author;
                                        expander.description = partialPlaylist.description;
                                        expander.info = partialPlaylist.info;
                                        expander.image = partialPlaylist.image;
                                        playlist = expander.addTracks(names, titles, descriptions, types).build();
                                    } catch (Resources.NotFoundException e) {
                                    }
                                }
                            }
                        }
                    }
                    // A cancelled builder wins even if build returned a playlist, so that result
                    // is dropped.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lanraro.maher.Audio270646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.lanraro.maher.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving after the broadcast means PLAYLIST_EXPANDED always goes out
                        // before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    // No current playlist exists, so a LOAD or setCurrentPlaylist has to come
                    // before EXPAND.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lanraro.maher.Audio270646.PlaylistManager.action.SAVE".equals(action)) {
                // With a null current playlist or a bad filename, savePlaylist moves this status
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.lanraro.maher.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lanraro.maher.Audio270646.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect while
        // the worker is still busy with an earlier request.
        if ((intent != null) && "com.lanraro.maher.Audio270646.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy flagging any helper still pending
            // or running.
            stopSelf();
        }
        // CANCEL intents are still passed on and queued; onHandleIntent then receives them and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
