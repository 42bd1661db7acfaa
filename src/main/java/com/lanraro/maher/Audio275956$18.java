package com.lanraro.maher;

/**
 * Shows dialog 2 with only the item's title and description, with all tag fields blanked.
 */
final class Audio275956$18 implements Runnable {
    final Audio275956 audio;
    final AudioItem item;

    Audio275956$18(Audio275956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideRefreshAction();
        audio.refreshTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
