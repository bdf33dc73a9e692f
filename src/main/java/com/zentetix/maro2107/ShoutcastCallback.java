/*
 * Passes Shoutcast track info for one audio item to Radio189206.showTrackInfo, and for error types
 * -3 and -1 stores the failing URL in radio.lastBadHtml.
 */
package com.zentetix.maro2107;

final class ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
    final Radio189206 radio;
    final AudioItem item;
    
    ShoutcastCallback(final Radio189206 radio, final AudioItem item) {
        this.radio = radio; this.item = item;
    }
    
    @Override public final void onShoutcastInfo(final ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    
    @Override public final void onError(final String url, final int errorType) {
        // keep the page for these error types
        switch(errorType) {
        case -3:
        case -1:
            radio.lastBadHtml = url;
            break;
        }
    }
}
