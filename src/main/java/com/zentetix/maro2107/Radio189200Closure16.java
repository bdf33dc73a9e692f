package com.zentetix.maro2107;

final class Radio189200Closure16 implements TrackInfoListener {

	final Radio189200 radio;
	final AudioItem item;

	Radio189200Closure16(Radio189200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		radio.removeDialog(3);

		Radio189200.access$4900(radio);

		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio189200.access$4700(radio);

		radio.showingTrackInfo = true;

		Radio189200.access$5100(radio);
		radio.showDialog(2);
	}
}
