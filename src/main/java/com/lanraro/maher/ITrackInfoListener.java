/*
 * Callback type passed to a TrackInfoLoader's constructor to receive its TrackInfo.
 */
package com.lanraro.maher;

/**
 * Gets a loader's result on the main thread.
 */
public interface ITrackInfoListener {
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
