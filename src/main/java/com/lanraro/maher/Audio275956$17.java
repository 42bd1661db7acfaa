package com.lanraro.maher;

final class Audio275956$17 implements TrackMetadataListener {
    final Audio275956 audio;
    final AudioItem item;

    Audio275956$17(Audio275956 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo) {
        audio.removeDialog(3);
        audio.hideRefreshAction();

        audio.trackInfoTitle = item.title;
        // Null tags blank artist, album and year so that values from a previously shown track do
        // not remain.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        // Fields are filled and views updated before dialog 2 is shown.
        audio.showDialog(2);
    }
}
