package com.zentetix.maro2107;

final class Radio189201Closure17 implements Runnable {

	final Radio189201 radio;
	final AudioItem item;

	Radio189201Closure17(Radio189201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio189201.access$4900(radio);
		Radio189201.access$5100(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio189201.access$4700(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
