/*
 * Returns a track info lookup for one item to a Radio189195, passing shoutcast info to its static
 * showTrackInfo with that item.
 */
package com.zentetix.maro2107;

final class Radio189195ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
    final Radio189195 radio;

    final AudioItem item;

    Radio189195ShoutcastCallback(final Radio189195 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio189195.showTrackInfo(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -1 and -3 store the url in lastBadHtml; every other type leaves it
        // unchanged.
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
