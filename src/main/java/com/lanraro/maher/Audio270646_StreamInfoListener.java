/*
 * Remote stream-info callback tied to one Audio270646 and one AudioItem. A result goes to
 * showTrackInfoDialog together with that item, while an error only stores the uri.
 */
package com.lanraro.maher;

/**
 * Listener for one AudioItem's remote track-info request.
 */
final class Audio270646_StreamInfoListener implements RemoteTrackInfoLoader.Listener
{
    final Audio270646 outer;
    final AudioItem item;

    Audio270646_StreamInfoListener(Audio270646 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // trackInfo is handed on exactly as received, null included.
        outer.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int code)
    {
        switch (code)
        {
            default:
                break;

                
            // Only codes -1 and -3 keep the stream uri in lastBadHtml; other codes are dropped.
            case -1: 
            case -3:
                outer.lastBadHtml = uri;
                break;
        }
    }
}
