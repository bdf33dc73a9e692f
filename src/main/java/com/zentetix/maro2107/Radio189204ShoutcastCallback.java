/*
 * Receives a Shoutcast lookup outcome for one item on a Radio189204. Parsed info is forwarded with
 * the stored item to Radio189204.showTrackInfo. Error codes -1 and -3 record the url that is
 * passed in.
 */
package com.zentetix.maro2107;

final class Radio189204ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
    final Radio189204 radio;
    final AudioItem item;

    Radio189204ShoutcastCallback(Radio189204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // A Shoutcast track info was parsed.
        Radio189204.showTrackInfo(radio, this.item, info);
    }

    @Override
    public final void onError(String url, int errorType) {
        // The value stored is the url argument itself. Any code besides -1 and -3 falls to the
        // default and changes nothing.
        switch (errorType) {
            case -3:
            case -1:
                // Keep the HTML of the failed server response.
                radio.lastBadHtml = url;
                break;

            default:
                break;
        }
    }
}
