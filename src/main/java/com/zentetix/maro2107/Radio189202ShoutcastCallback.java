/*
 * Delivers a Shoutcast lookup result for one item to a Radio189202. On success, the info and the
 * stored item go to Radio189202.showTrackInfo.
 */
package com.zentetix.maro2107;

final class Radio189202ShoutcastCallback
    implements ItemInfoTask.TrackInfoCallback
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        Radio189202.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String url, int errorType)
    {
        // The default branch comes first but only matches codes other than -1 and -3. Those two
        // store the url in lastBadHtml, and anything else leaves the field unchanged.
        switch (errorType)
        {
        default:
            break;

        case -1:
        case -3: 
            radio.lastBadHtml = url;
            break;
        }
    }

    Radio189202ShoutcastCallback(Radio189202 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
