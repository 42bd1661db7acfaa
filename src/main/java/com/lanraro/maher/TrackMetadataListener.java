/*
 * Single callback; callers must check for null before reading the fields.
 */
package com.lanraro.maher;

/**
 * Gets a track's tags; null when it has none.
 */
public interface TrackMetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
