/*
 * Routes one item's lookup result to a Radio189197, handing shoutcast info to its static
 * showTrackInfo.
 */
package com.zentetix.maro2107;

final class Radio189197ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
    final AudioItem item;

    Radio189197ShoutcastCallback(Radio189197 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        Radio189197.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Error types -1 and -3 record the url in lastBadHtml; other types are ignored.
        switch (errorType) {
            case -1:
            case -3:
                radio.lastBadHtml = url;
                break;
        }
    }

    final Radio189197 radio;
}
