/*
 * Names the stages of loading, expanding and saving a playlist. Loading and expanding each have an
 * error and a cancelled outcome; saving has only an error outcome.
 */
package com.lanraro.maher;

/**
 * Status of the playlist managers' work. The managers store it in shared preferences and send its
 * name in the STATUS extra, so the names here must stay as the receivers read them.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
