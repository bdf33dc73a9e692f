/*
 * Callback for ItemInfoTask: stream info goes straight to Radio189199.showTrackInfo for the stored
 * item. Errors of type -3 or -1 store the failing url in the radio's lastBadHtml.
 */
package com.zentetix.maro2107;

final class Radio189199ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {

	final Radio189199 radio;
	
	final AudioItem audioItem;
	
	Radio189199ShoutcastCallback(Radio189199 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Radio189199.showTrackInfo(radio, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorType) {
		// keep the response text for these error codes
		switch(errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
			// Other error types are ignored and leave lastBadHtml unchanged.
			default:
				break;
		}
	}
}
