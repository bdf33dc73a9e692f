/*
 * Returns one item's lookup result to a Radio189196; shoutcast info goes to its static
 * showTrackInfo.
 */
package com.zentetix.maro2107;

final class Radio189196ShoutcastCallback implements ItemInfoTask.TrackInfoCallback {
	final Radio189196 radio;
	final AudioItem item;

	Radio189196ShoutcastCallback(final Radio189196 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		Radio189196.showTrackInfo(this.radio, this.item, info);
	}

	@Override
	public final void onError(final String url, final int errorType) {
		// Error types -1 and -3 save the url in lastBadHtml; others do nothing.
		switch (errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}
}
