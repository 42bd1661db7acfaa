/*
 * Supplies the file-path form of TrackInfoLoader's setSource step, handing the path straight to
 * MediaMetadataRetriever.
 */
package com.lanraro.maher;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track stored as a file, given its absolute path.
 */
public final class FileTrackInfoLoader extends TrackInfoLoader<String> {
	FileTrackInfoLoader(ITrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, String path) {
		retriever.setDataSource(path);
	}
}
