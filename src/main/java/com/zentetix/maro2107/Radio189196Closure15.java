package com.zentetix.maro2107;

final class Radio189196Closure15 implements ItemInfoTask.TrackInfoCallback {
	final Radio189196 radio;
	final AudioItem item;

	Radio189196Closure15(final Radio189196 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo info) {
		Radio189196.access$2800(this.radio, this.item, info);
	}

	@Override
	public final void onError(final String bad_html, final int error) {
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = bad_html;
				break;
		}
	}
}
