/*
 * In-memory audio cache keyed by uri, holding a CacheItem per uri in one map and the file name in
 * another. Setters create the entry on first use through item(), while getters fall back to
 * CacheItem.empty() without adding anything. write and read give one binary form, used both for
 * the cache file (AudioCacheSaver and AudioCacheLoader) and for Parcel transport, so the two
 * methods must stay in step.
 */
package com.lanraro.maher;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanraro.maher.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem and to the name of the uri's file. The cache
 * folder is the app's cache folder on external storage, which needs no Context, because
 * AudioCacheService creates its map in its constructor. The setters add a missing uri, and every
 * status change, size change included, goes to the listener.
 */
public class AudioCacheMap implements AudioCacheHandle, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final HashMap<String, String> fileNames = new HashMap<String, String>();
	private final String cacheDirectory;
	/**
	 * Optional; while it is null, status changes are reported to no one.
	 */
	private StatusListener listener;

	public AudioCacheMap() {
		this.cacheDirectory = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.lanraro.maher/cache/audio").getPath();
	}

	/**
	 * Creates and stores an empty CacheItem for an unknown uri, so later setters change the stored
	 * object.
	 */
	private CacheItem item(final String url) {
		CacheItem item = this.items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			this.items.put(url, item);
		}
		return item;
	}

	private void notifyListener(final String url, final CacheState status) {
		if (this.listener != null) {
			this.listener.setStatus(url, status);
		}
	}

	@Override
	public final CacheItem getItem(final String url) {
		final CacheItem item = this.items.get(url);
		// Unlike item(), this never adds an entry, so containsItem stays false for a uri that is
		// only read.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return this.cacheDirectory;
	}

	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setSize(final String url, final int size) {
		final CacheItem item = this.item(url);
		item.size = size;
		// Reports the unchanged state, so the listener hears of the new size.
		this.notifyListener(url, item.state);
	}

	@Override
	public final void setSizeAndStatus(final String url, final int size,
			final CacheState status) {
		final CacheItem item = this.item(url);
		item.size = size;
		item.state = status;
		this.notifyListener(url, status);
	}

	@Override
	public final void setStatus(final String url, final CacheState status) {
		this.item(url).state = status;
		this.notifyListener(url, status);
	}

	@Override
	public final void setPath(final String url, final String fileName) {
		// Called only to create the entry, so containsItem is true once a file name is set.
		this.item(url);
		this.fileNames.put(url, fileName);
	}

	@Override
	public final void setDownloaded(final String url, final boolean value) {
		// Unlike the status setters, this does not notify the listener.
		this.item(url).downloaded = value;
	}

	@Override
	public final boolean containsItem(final String url) {
		return this.items.containsKey(url);
	}

	@Override
	public final boolean isCached(final String url) {
		return this.getItem(url).downloaded;
	}

	@Override
	public final CacheState getStatus(final String url) {
		return this.getItem(url).state;
	}

	@Override
	public final String getFilePath(final String url) {
		final String fileName = this.getFileName(url);
		// Example: file name "1a2b.mp3" gives cacheDirectory/1a2b.mp3; a uri without a name gives
		// "".
		return fileName.length() > 0 ? new File(this.cacheDirectory, fileName).getPath() : "";
	}

	@Override
	public final String getFileName(final String url) {
		final String fileName = this.fileNames.get(url);
		return fileName != null ? fileName : "";
	}

	/**
	 * The hash of the uri in hex, plus the extension of its last path segment, so one uri always
	 * gets the same name.
	 */
	@Override
	public final String generateFileName(final String fromUri) {
		String name = fromUri.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		return Integer.toHexString(fromUri.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	final void write(final DataOutputStream out) throws IOException {
		// Layout: the entry count, then for each entry the uri, state name, downloaded flag, size
		// and file name, with "" for no file name. Entries come in HashMap order.
		out.writeInt(this.items.size());
		for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			// writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().state.name());
			out.writeBoolean(entry.getValue().downloaded);
			out.writeInt(entry.getValue().size);
			out.writeUTF(this.getFileName(entry.getKey()));
		}
	}

	static AudioCacheMap read(final DataInputStream in) throws IOException {
		final AudioCacheMap map = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			final String url = in.readUTF();
			final CacheItem item = map.item(url);
			// A name that CacheState lacks makes valueOf throw IllegalArgumentException rather
			// than IOException.
			item.state = CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.size = in.readInt();
			final String fileName = in.readUTF();
			// An empty name is the written form of no file name, so it is left out of fileNames
			// and getFileName gives "" again.
			if (fileName.length() > 0) {
				map.fileNames.put(url, fileName);
			}
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The map travels in a Parcel in the same form that write gives a file.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			this.write(new DataOutputStream(bytes));
		} catch (final IOException e) {
			// Writing to a ByteArrayOutputStream does not fail by itself, so this catch is reached
			// only by write's own errors, such as an oversized string.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			try {
				// Reads the byte array that writeToParcel wrote, in the same layout.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
