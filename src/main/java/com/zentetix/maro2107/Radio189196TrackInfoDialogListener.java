/*
 * Puts a lookup result into the Radio189196 trackInfo fields and shows dialog 2, taking title and
 * description from the item and artist, album and year from the result when present.
 */
package com.zentetix.maro2107;

final class Radio189196TrackInfoDialogListener implements TrackInfoListener {
	final Radio189196 radio;
	final AudioItem item;

	Radio189196TrackInfoDialogListener(final Radio189196 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		Radio189196.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// A null result clears these instead of keeping stale values.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio189196.resetTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		Radio189196.clearTrackInfoTask(radio);
        radio.showDialog(2);
	}
}
