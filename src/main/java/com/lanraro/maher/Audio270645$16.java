package com.lanraro.maher;

/**
 * Listener for one AudioItem's remote track-info request.
 */
final class Audio270645$16 implements RemoteTrackInfoLoader.Listener
{
    final Audio270645 outer;
    final AudioItem item;

    Audio270645$16(Audio270645 audio270645, AudioItem audioItem)
    {
        super();
        outer = audio270645;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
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
