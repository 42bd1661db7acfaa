/*
 * Holds a list's tracks and the index of the current one, and moves that index through advance()
 * and previous() according to the repeat and shuffle modes; under SHUFFLE a lazily built order
 * list maps play positions to track indexes. PlaylistBuilder makes a Playlist from resource arrays
 * and expands .m3u assets into tracks, and PlaylistFile writes a Playlist to a private JSON file
 * and reads it back. Both helpers keep a volatile FileState that another thread can set to
 * CANCELLED, and their long-running steps check it.
 */
package com.lanraro.maher;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes that move it, and
 * the playback state the list rows show. The id is the playlist key; the part before its first
 * '/' is the asset folder of the list's tracks.
 */
public class Playlist {
	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public enum PlayAdvanceReason {
		MANUAL,
		// The current track played to its end
		TRACK_END
	}

	/**
	 * Shared by every playlist and created once by ensureInitialized(); shuffle() calls that
	 * first, so it is never null when used.
	 */
	private static Random random;

	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public final String folder;
	public final String id;
	public String title;
	public String author;
	public String description;
	public String info;
	public String image;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; itemAt and currentItem then give null, and advance() starts from
	 * the first track in play order.
	 */
	private int current = -1;
	// Track indexes in shuffled play order; made when SHUFFLE first needs it
	private List<Integer> order;

	private Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		this.folder = folderOf(id);
	}

	// The playlist key up to its first '/', or "" when it has none
	private static String folderOf(String id) {
		// For "music/rock/list" this gives "music"; for "list" or a null id it gives "", and
		// addTracks then opens .m3u assets by their bare name.
		return id != null && id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : "";
	}

	/**
	 * Makes the random source that shuffle uses.
	 */
	public static synchronized void ensureInitialized() {
		// The lock keeps two first callers from both creating a Random and one replacing the
		// other.
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * True when one of the types is a playlist file to expand.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			// The first PLAYLIST type found ends the scan with true.
			if (AudioItem.Type.fromValue(type) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriAt(int index) {
		AudioItem item = itemAt(index);
		return item != null ? item.uri : null;
	}

	public int currentIndex() {
		return current;
	}

	public void setCurrentIndex(int index) {
		current = index;
	}

	public AudioItem currentItem() {
		return itemAt(current);
	}

	public boolean isPlayingIndex(int index) {
		// Compares with the current index only, so it is true for the current row whether or not
		// audio is actually playing.
		return index == current;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.matches rather than the uri, and when a list holds duplicates the
			// first matching track wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Only the uri is compared, so a null uri finds nothing.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Equal ids count as the same playlist even for two separate objects with different
		// tracks; hasSameTracks compares the contents.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/**
	 * True when both lists hold the same tracks in the same order.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new shuffled play order that starts with the current track.
	 */
	public void shuffle() {
		ensureInitialized();
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Example: with four tracks and current 2, a shuffle of [3, 0, 2, 1] becomes [2, 3, 0, 1];
		// with current -1 nothing is removed and the shuffle is kept as it is.
		Collections.shuffle(order, random);
		// The Integer cast selects List.remove(Object); remove(int) would delete by position
		// instead.
		if (order.remove((Integer) current)) {
			order.add(0, current);
		}
	}

	// Position of the current track in play order, -1 if there is none
	private int position() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return current;
		}
		// Rebuilt when missing or when its length no longer equals the track count, so trackAt can
		// index it right after this call.
		if (order == null || order.size() != items.size()) {
			shuffle();
		}
		return order.indexOf(current);
	}

	private int trackAt(int position) {
		// Under SHUFFLE the order list must already exist, which position() ensures; advance and
		// previous always call it first.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next track in play order and returns false when there is none, leaving the
	 * index as it was. At TRACK_END the track stays current under ONE_TRACK; a MANUAL move still
	 * goes on. Past the last track only ALL_TRACKS wraps to the first.
	 */
	public boolean advance(PlayAdvanceReason reason) {
		// An invalid current index is not held, so ONE_TRACK with no current track falls through
		// and moves on.
		if (reason == PlayAdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
			return true;
		}
		// With no current track position() is -1, so this moves to play position 0.
		int position = position() + 1;
		// Example, three tracks in order with current 2: position 3 is past the end, so OFF or
		// ONE_TRACK return false and keep 2, while ALL_TRACKS moves to 0.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = 0;
		}
		current = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order and returns false when there is none. Before the
	 * first track only ALL_TRACKS wraps to the last.
	 */
	public boolean previous() {
		int position = position();
		if (position > 0) {
			current = trackAt(position - 1);
			return true;
		}
		// Example, three tracks in order: current 0 with ALL_TRACKS moves to 2; with no current
		// track the position is -1 and nothing moves.
		if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			current = trackAt(items.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Collects tracks and metadata for a Playlist. The Context constructor keeps the application
	 * context, which the managers' (id, title) builders then use to read .m3u assets.
	 */
	public static class PlaylistBuilder {
		/**
		 * Static and shared by every builder: the (id, title) constructor leaves it as the last
		 * Context constructor set it, so one of those must have run before an .m3u is read.
		 */
		private static Context appContext;

		public String playlistKey;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerName;
		public String author;
		public String description;
		public String info;
		public String image;
		private String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile, so a cancel() from another thread is seen by the loops in addTracks.
		 */
		private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String title) {
			this.playlistKey = id;
			this.title = title;
		}

		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one track per entry. A PLAYLIST entry is an .m3u asset in the list's folder and
		 * adds the tracks it names: an http(s) line is a URL item, any other line an asset in the
		 * same folder, titled by the #EXTINF line before it. A missing .m3u fails the build.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistFile.FileState.RUNNING;
			String folder = folderOf(playlistKey);
			// files, titles, descriptions and types are read in parallel by index, so the last
			// three must be at least as long as files; a cancel stops the loop before the next
			// entry.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				AudioItem.Type type = AudioItem.Type.fromValue(types[i]);
				if (type != AudioItem.Type.PLAYLIST) {
					items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					continue;
				}
				// For folder "music" and entry "a.m3u" this opens the asset "music/a.m3u".
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						appContext.getAssets().open(folder.isEmpty() ? files[i] : folder + "/" + files[i]), StandardCharsets.UTF_8))) {
					String line;
					String trackTitle = null;
					while ((line = reader.readLine()) != null && !isCancelled()) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							// The title is everything after the first comma, so
							// "#EXTINF:120,Intro, part 1" gives "Intro, part 1".
							trackTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							boolean remote = line.startsWith("http://") || line.startsWith("https://");
							// Every expanded track gets the PLAYLIST entry's description; blank
							// lines and '#' lines other than #EXTINF are skipped.
							items.add(new AudioItem(remote ? AudioItem.Type.URL : AudioItem.Type.ASSET, line,
									trackTitle != null ? trackTitle : line, descriptions[i]));
							// Reset so an #EXTINF title applies only to the next path line; a path
							// with no #EXTINF before it is titled by the path itself.
							trackTitle = null;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Items added so far stay in the builder, but later entries are skipped and
					// build() then returns null.
					state = PlaylistFile.FileState.FAILED;
					return this;
				}
			}
			return this;
		}

		/**
		 * Gives null when the build was cancelled or an .m3u could not be read.
		 */
		public Playlist build() {
			if (isCancelled() || state == PlaylistFile.FileState.FAILED) {
				return null;
			}
			state = PlaylistFile.FileState.FINISHED;
			// The builder's own items list is handed over, not copied, so the Playlist shares it.
			Playlist playlist = new Playlist(playlistKey, title, items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.info = info;
			playlist.image = image;
			return playlist;
		}

		public void cancel() {
			state = PlaylistFile.FileState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.FileState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.FileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.FileState.RUNNING;
		}
	}

	/**
	 * Saves a Playlist as JSON in the app's files folder and loads it back. The timestamp is the
	 * time of the save. The managers set state to CANCELLED from the main thread.
	 */
	public static class PlaylistFile {
		public enum FileState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile FileState state = FileState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isPending() {
			return state == FileState.PENDING;
		}

		public boolean isRunning() {
			return state == FileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		public void load(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			String text;
			// openFileInput reads from the app's private files folder, where save() writes.
			try (FileInputStream in = context.openFileInput(filename)) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				List<AudioItem> items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					String type = track.optString("type", null);
					// An unknown type name makes valueOf throw IllegalArgumentException, which is
					// caught below; a missing field reads as null through optString's fallback.
					AudioItem item = new AudioItem(type != null ? AudioItem.Type.valueOf(type) : null, track.optString("uri", null),
							track.optString("title", null), track.optString("description", null));
					item.album = track.optString("album", null);
					item.artist = track.optString("artist", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// Shuffle and repeat modes are not stored, so a loaded playlist starts SEQUENTIAL
				// with repeat OFF.
				playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
				playlist.author = json.optString("author", null);
				playlist.description = json.optString("description", null);
				playlist.info = json.optString("info", null);
				playlist.image = json.optString("image", null);
			} catch (JSONException | IllegalArgumentException e) {
				// A missing timestamp or tracks array also ends here, because getLong and
				// getJSONArray throw JSONException.
				state = FileState.FAILED;
				throw new IOException(e);
			}
			// A cancel set by another thread during the load is kept instead of being overwritten
			// with FINISHED.
			if (state != FileState.CANCELLED) {
				state = FileState.FINISHED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = FileState.RUNNING;
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// org.json drops a key whose value is put as null, so null fields are absent from
				// the file and load() reads them back as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("description", playlist.description);
				json.put("info", playlist.info);
				json.put("image", playlist.image);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("type", item.type != null ? item.type.name() : null);
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			state = FileState.FINISHED;
		}
	}
}
