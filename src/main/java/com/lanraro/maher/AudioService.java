/*
 * Bound and started service that plays one playlist track at a time. Start intents arrive in
 * onStartCommand. play and startTrack build a new MediaPlayer per track and prepare it
 * asynchronously; the MediaPlayer callbacks then start playback, advance on completion, or fail.
 * Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED. Callbacks from a released player are ignored, because each one checks mp ==
 * player.
 */
package com.lanraro.maher;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of the playlist given by setPlaylist with one MediaPlayer at a time. The screens
 * bind it for its state and start it with the play, pause, stop, previous and next actions; every
 * change is told to them by a broadcast with CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Player type sent back as PLAYER_TYPE with every state change; the screens always use 0.
	 */
	public int playIndex;

	private Playlist playlist;
	private MediaPlayer player;
	// True once the player has prepared its source, so position and duration can be asked.
	private boolean prepared;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	// With resumePosition set, a track played again after STOP starts where it was stopped.
	private boolean resumePosition;
	/**
	 * Position in milliseconds saved by STOP. It is kept while the same track restarts, and
	 * cleared when another track starts or once onPrepared has applied it.
	 */
	private int stopPosition;

	public String getPlayAction() {
		return "com.lanraro.maher.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.lanraro.maher.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.lanraro.maher.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.lanraro.maher.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.lanraro.maher.audio.action.NEXT";
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumePosition(boolean resumePosition) {
		this.resumePosition = resumePosition;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// The same URL or LIVE test as AudioItem.isCacheable.
		return currentItem != null &&
				(currentItem.type == AudioItem.Type.URL || currentItem.type == AudioItem.Type.LIVE);
	}

	/**
	 * True while a prepared track is playing or paused.
	 */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current item's title, or its uri when it has no title; "" before any track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}

		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}

		return currentItem.uri;
	}

	public int getPosition() {
		// -1 means there is no prepared track, before preparing finishes or after a stop.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);

			// Sent only when a seek actually happens.
			Intent intent = newBroadcast("com.lanraro.maher.broadcast.POSITION_CHANGED");
			intent.putExtra("com.lanraro.maher.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a playlist, the mode is dropped.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches none of the branches.
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			// A missing PLAYER_TYPE keeps the previous playIndex; a missing TRACK_INDEX gives 0.
			playIndex = intent.getIntExtra("com.lanraro.maher.extra.PLAYER_TYPE", playIndex);
			play(intent.getIntExtra("com.lanraro.maher.extra.TRACK_INDEX", 0));
		} else if (getPauseAction().equals(action)) {
			// Ignored while Preparing or Stopped, since pausing needs a started player.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			// Read before stop(), because releasePlayer clears prepared and getPosition would then
			// give -1; max turns that -1 into 0.
			stopPosition = Math.max(getPosition(), 0);
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.currentItem());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.PlayAdvanceReason.MANUAL)) {
				startTrack(playlist.currentItem());
			}
		}

		// The system does not restart the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();

		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player that was already replaced or released is ignored.
		if (mp == player) {
			prepared = true;
			// Example: STOP at 42000 ms with resumePosition on, followed by PLAY of the same
			// track, seeks to 42000 here before start.
			if (resumePosition && stopPosition > 0) {
				mp.seekTo(stopPosition);
			}
			stopPosition = 0;

			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	/**
	 * A finished track goes on as the list's repeat and shuffle modes say; past the end of a list
	 * that does not repeat, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			// Advance is told TRACK_END here, and MANUAL when the NEXT action arrives.
			if (playlist != null && playlist.advance(Playlist.PlayAdvanceReason.TRACK_END)) {
				startTrack(playlist.currentItem());
			} else {
				stop();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
		}

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * PLAY on the paused track resumes it; otherwise the track at index starts from the
	 * beginning. With no track chosen yet (index -1) the list starts at its first track.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			// Example: index -1 and an index one past the end both become 0.
			index = 0;
		}

		boolean sameTrack = AudioItem.isSameTrack(playlist.itemAt(index), currentItem);
		playlist.setCurrentIndex(index);
		// Paused always has a live player, because only the PAUSE branch sets it and every other
		// path through releasePlayer sets a new state.
		if (state == PlaybackState.Paused && sameTrack) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			// Otherwise even the same track is reloaded; it starts from stopPosition only if
			// resumePosition is on.
			startTrack(playlist.currentItem());
		}
	}

	private void startTrack(AudioItem item) {
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		// A null item stops playback but leaves currentItem as it was.
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}

		if (!AudioItem.isSameTrack(item, currentItem)) {
			stopPosition = 0;
		}

		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Receivers get STATE_CHANGED with Preparing, then TRACK_CHANGED, then the new now-playing
		// text.
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast("com.lanraro.maher.broadcast.TRACK_CHANGED"));

		Intent intent = newBroadcast("com.lanraro.maher.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.lanraro.maher.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);

		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// An asset lies in the list's folder: folder "audio" and uri "a.wav" give
				// "audio/a.wav".
				AssetFileDescriptor afd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor is closed as soon as the player has been given it.
				afd.close();
			} else {
				// A file by its path; a URL or live stream by its URL.
				player.setDataSource(item.uri);
			}

			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (Exception e) {
			// Any failure while opening or setting the source stops playback and broadcasts ERROR
			// with the exception's message, or with its toString when it has no message.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/**
	 * The Stopped state goes out before the ERROR broadcast, so the screen's title keeps the
	 * message.
	 */
	private void fail(String message) {
		stop();

		Intent intent = newBroadcast("com.lanraro.maher.broadcast.ERROR");
		intent.putExtra("com.lanraro.maher.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}

		// Cleared even when there is no player, so hasTrack stays false until the next onPrepared.
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Kept in step with the playlist's own playbackState field.
			playlist.playbackState = newState;
		}

		Intent intent = newBroadcast("com.lanraro.maher.broadcast.STATE_CHANGED");
		// Sent on every call, even when the state does not change, with the state's name as the
		// STATE extra.
		intent.putExtra("com.lanraro.maher.extra.STATE", newState.name());
		intent.putExtra("com.lanraro.maher.extra.PLAYER_TYPE", playIndex);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
