/*
 * Runnable bound to one Audio270645 and one AudioItem, used to show the item's own title and
 * description as track info without any loaded tags.
 */
package com.lanraro.maher;

/**
 * Shows dialog 2 with only the item's title and description. The other trackInfo fields are
 * blanked so no earlier track's values remain.
 */
final class Audio270645_ItemInfoRunnable implements Runnable
{
    final Audio270645 outer;
    final AudioItem item;

    Audio270645_ItemInfoRunnable(Audio270645 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.refreshTrackInfo();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // Title and description are copied as they stand, so null values reach the outer fields
        // unchanged.
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
