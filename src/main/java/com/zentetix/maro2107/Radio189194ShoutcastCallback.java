/*
 * Hands the result of a track info lookup for one item back to a Radio189194, passing shoutcast
 * info to its static showTrackInfo together with that item.
 */
package com.zentetix.maro2107;

final class Radio189194ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
    final Radio189194 radio;

    final AudioItem item;

    Radio189194ShoutcastCallback(final Radio189194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio189194.showTrackInfo(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Error types -1 and -3 record the url in lastBadHtml; any other type is ignored.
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
