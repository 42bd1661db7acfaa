/*
 * Holds one uri's cache state, whether its file is on disk, and a size; empty() gives a fresh
 * NONE, not-downloaded, zero-size item.
 */
package com.lanraro.maher;

/**
 * What the audio cache knows about one uri.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	// True while the file for the uri is in the cache folder
	public boolean downloaded;
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
