package com.lanraro.maher;

/**
 * Bound to one item, so the track info goes to showTrackInfo together with that item.
 */
final class Audio275956$16 implements RemoteTrackInfoLoader.Listener {
	final Audio275956 audio;
	final AudioItem item;

	Audio275956$16(Audio275956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String downloadedFile, int error) {
        // Only error codes -3 and -1 store the downloaded file in lastBadHtml. All other codes
        // are ignored.
        switch (error) {
            case -3:
            case -1:
                audio.lastBadHtml = downloadedFile;
                break;
            default:
                break;
        }
    }
}
