package com.lanraro.maher;

/**
 * Listener for one AudioItem's remote track-info request.
 */
final class Audio270646$16 implements RemoteTrackInfoLoader.Listener
{
    final Audio270646 outer;
    final AudioItem item;

    Audio270646$16(Audio270646 audio270646, AudioItem audioItem)
    {
        super();
        outer = audio270646;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch (code)
        {
            default:
                break;

                
            // Only codes -1 and -3 keep the HTML in lastBadHtml; other codes are dropped.
            case -1: 
            case -3:
                outer.lastBadHtml = html;
                break;
        }
    }
}
