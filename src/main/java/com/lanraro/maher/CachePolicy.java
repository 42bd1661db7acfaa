/*
 * Static checks the cache code makes before storing or downloading audio: whether external storage
 * is mounted, plus two fixed answers for keeping and auto-downloading.
 */
package com.lanraro.maher;

import android.os.Environment;

/**
 * Rules for the audio cache. The app has no setting for them, so keeping and auto-downloading are
 * fixed.
 */
public final class CachePolicy {
	private CachePolicy() {
	}

	// The cache folder is on external storage, see AudioCacheMap
	public static boolean isStorageAvailable() {
		// Any other storage state, such as removed or mounted read-only, gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Downloaded files still on disk stay in the cache
	public static boolean shouldKeepCache() {
		return true;
	}

	// Queued downloads are not started again without the user asking
	public static boolean shouldAutoDownload() {
		return false;
	}
}
