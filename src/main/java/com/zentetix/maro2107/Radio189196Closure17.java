package com.zentetix.maro2107;

final class Radio189196Closure17 implements Runnable {
	final Radio189196 radio;
	final AudioItem item;

	Radio189196Closure17(final Radio189196 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio189196.access$4900(radio);
		Radio189196.access$5100(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio189196.access$4700(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
