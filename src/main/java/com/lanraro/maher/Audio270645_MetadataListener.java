/*
 * Callback bound to one Audio270645 and one AudioItem. When a tag loader finishes, it clears
 * dialog 3 and the refresh animation, copies the item and its tags into the activity's trackInfo
 * fields, and opens the info dialog.
 */
package com.lanraro.maher;

/**
 * Fills the outer trackInfo fields from loaded metadata and then shows dialog 2.
 */
final class Audio270645_MetadataListener implements TrackMetadataListener
{
    final Audio270645 outer;
    final AudioItem item;

    Audio270645_MetadataListener(Audio270645 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();

        // Title and description always come from the item. Null metadata blanks artist, album and
        // year, so an earlier track's values never remain.
        outer.trackInfoTitle = item.title;

        if (metadata != null)
        {
            // The tag values are copied as they are, so a null artist, album or year stays null.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;

        }
        else
        {

            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";

        }

        // Stream statistics are always blanked here, so text from a stream shown earlier does not
        // remain.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();

        // Shown last, after every trackInfo field is assigned.
        outer.showDialog(2);
    }
}
