/*
 * Mutable result holder that the loaders fill in the background and the screens read on the main
 * thread. Only the stream title is fixed at construction.
 */
package com.lanraro.maher;

/**
 * What a loader found for a track: the statistics a stream server reports, or what a file's own
 * tags hold. Fields nobody reported stay 0 and the stream title stays "". empty() is one shared
 * instance that the screens compare by identity to mean "nothing to show".
 */
public final class TrackInfo {
	/**
	 * One shared instance, so its fields must never be set. The loaders return it as it is.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	private final String streamTitle;
	/** Non-zero while the server has a source on air. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	/**
	 * Package-private, so only code in this package, such as the loaders, makes new instances.
	 */
	TrackInfo(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
