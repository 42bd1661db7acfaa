/*
 * AsyncTask that turns one track into a TrackInfo. doInBackground points a MediaMetadataRetriever
 * at tracks[0] through setSource, reads the title and bitrate tags, and releases the retriever on
 * every path. onPostExecute hands the result to the listener on the main thread. Subclasses choose
 * the track type through Params.
 */
package com.lanraro.maher;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders. The screens keep the running one so they can cancel it; a
 * cancelled loader reports nothing. By default a loader reads the track's own tags: the title
 * tag becomes the stream title and the bitrate is given in kbit/s. A track with neither, or one
 * that cannot be read, gives TrackInfo.empty().
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackInfo> {
	private final ITrackInfoListener listener;

	TrackInfoLoader(ITrackInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Points the retriever at the track. The loaders of local tracks override it;
	 * RemoteTrackInfoLoader reads a page instead and replaces doInBackground.
	 */
	void setSource(MediaMetadataRetriever retriever, Params track) throws IOException {
	}

	@Override
	protected TrackInfo doInBackground(Params... tracks) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource(retriever, tracks[0]);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			// Only these two tags are read. A track that has either one gets a fresh TrackInfo
			// rather than the shared empty one.
			if (title == null && bitrate == null) {
				return TrackInfo.empty();
			}

			TrackInfo trackInfo = new TrackInfo(title != null ? title : "");
			if (bitrate != null) {
				// The tag is in bit/s, so "128000" gives 128. A tag that is not a number throws
				// NumberFormatException, which is caught below.
				trackInfo.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			return trackInfo;
		} catch (RuntimeException | IOException e) {
			return TrackInfo.empty();
		} finally {
			// A failed release is only printed and does not change the result already chosen.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// AsyncTask does not call onPostExecute after a cancel, which is how a cancelled loader
		// stays silent.
		listener.onTrackInfoLoaded(trackInfo);
	}
}
