/*
 * Track-tag loader for files packed in the APK assets; it hands the asset's descriptor to a
 * MediaMetadataRetriever.
 */
package com.lanraro.maher;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track. The descriptor is closed once the retriever has it.
 */
public final class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
	AssetTrackInfoLoader(ITrackInfoListener listener) {
		super(listener);
	}

	@Override
	void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
		try {
			// Offset and length select the asset inside the packed file; the finally closes the
			// descriptor even if this throws.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			file.close();
		}
	}
}
