/*
 * Returns one item's track info lookup to a Radio189198, passing shoutcast info to its static
 * showTrackInfo with that item.
 */
package com.zentetix.maro2107;

final class Radio189198ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {

    Radio189198ShoutcastCallback(Radio189198 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Radio189198.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -1 and -3 store the url in lastBadHtml; other types change nothing.
        switch (errorType) {
            case -1:
            case -3:
                radio.lastBadHtml = url;
                break;
        }
    }

    final AudioItem item;
    final Radio189198 radio;
}
