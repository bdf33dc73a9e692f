/*
 * Fills the radio's track info fields from a fetched TrackInfo for one item, then shows dialog 2.
 * Title and description always come from the item. Artist, album and year come from the result,
 * and the Shoutcast field is always emptied.
 */
package com.zentetix.maro2107;

final class Radio189201TrackInfoDialogListener implements TrackInfoListener {

	final Radio189201 radio;
	final AudioItem item;

	Radio189201TrackInfoDialogListener(Radio189201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {

		radio.removeDialog(3);

		Radio189201.clearPendingTrackInfoItem(radio);

		radio.trackInfoTitle = item.title;
		// A null result, as RemoteInfoTask passes when tags cannot be read, stores empty strings
		// instead of nulls. The dialog still opens with the title and description.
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

		Radio189201.resetTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;

		// The task is cleared only after every field is set, directly before the dialog is shown.
		Radio189201.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
