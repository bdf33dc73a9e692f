package com.zentetix.maro2107;

final class Radio189201Closure15 implements ItemInfoTask.TrackInfoCallback {
	final Radio189201 radio;
	final AudioItem item;

	Radio189201Closure15(Radio189201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Radio189201.access$2800(radio, item, info);
	}

	@Override
	public final void onError(String html, int statusCode) {
		switch (statusCode) {
			case -3:
			case -1:
				radio.lastBadHtml = html;
				break;
			default:
		}
	}
}
