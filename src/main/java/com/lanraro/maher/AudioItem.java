/*
 * Parcelable playlist entry with a Type, uri, title and description, plus optional album, artist
 * and year. Type maps the string values used in resource arrays. matches and isSameTrack decide
 * whether two items are the same track, which AudioService uses to resume or restart.
 */
package com.lanraro.maher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri of an ASSET is the file name inside the list's asset folder,
 * of a FILE an absolute path, and of a URL or LIVE item an http(s) address.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET("asset"),
		FILE("file"),
		URL("url"),
		LIVE("live"),
		PLAYLIST("playlist");

		public final String value;

		Type(String value) {
			this.value = value;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Reads a value of the *_track_types arrays. An unknown value gives null.
		 */
		public static Type fromValue(String value) {
			// The comparison is exact and case-sensitive: "URL" gives null, and only "url" gives
			// URL.
			for (Type type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return null;
		}
	}

	public String title;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String description;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * An item with no uri and no type, which matches no track.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	/**
	 * Remote items are shared with their address.
	 */
	public boolean showsUrl() {
		return type == Type.URL || type == Type.LIVE;
	}

	/**
	 * Only remote items can be downloaded to the cache.
	 */
	public boolean isCacheable() {
		return type == Type.URL || type == Type.LIVE;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Same type, uri and title. An item without uri matches nothing.
	 */
	public boolean matches(AudioItem other) {
		// Titles are compared with Objects.equals, so two null titles match; album, artist, year
		// and description are ignored.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& Objects.equals(title, other.title);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two nulls or the same object give true; a null against an item gives false.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The type travels as its enum name and is read back with valueOf.
		out.writeString(type != null ? type.name() : null);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String type = in.readString();
			// Java evaluates the arguments left to right, so type, uri, title and description are
			// read in the order written.
			AudioItem item = new AudioItem(type != null ? Type.valueOf(type) : null, in.readString(), in.readString(), in.readString());
			// Album, artist and year follow, matching the write order.
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
