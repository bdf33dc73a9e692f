/*
 * ItemInfoTask callback that passes stream info for the stored item to Radio189200.showTrackInfo.
 * For error types -3 and -1 it records the failing url in lastBadHtml.
 */
package com.zentetix.maro2107;

final class Radio189200ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
	final Radio189200 radio;
	final AudioItem item;

	Radio189200ShoutcastCallback(Radio189200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Radio189200.showTrackInfo(radio, item, info);
	}

	@Override
	public final void onError(String url, int errorType) {
		switch (errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
			// Any other error type leaves lastBadHtml as it was.
			default:
		}
	}
}
