package com.zentetix.maro2107;

final class Radio189199Closure15 implements ItemInfoTask.TrackInfoCallback {

	final Radio189199 owner;
	
	final AudioItem audioItem;
	
	Radio189199Closure15(Radio189199 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
		Radio189199.access$2800(owner, audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// keep the response text for these error codes
		switch(errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
