/*
 * Opens the track info dialog for one item without fetched tags. It removes dialog 3, clears the
 * radio's pending item and task, fills title and description from the item, blanks the other
 * fields and shows dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189201ShowTrackInfoRunnable implements Runnable {

	final Radio189201 radio;
	final AudioItem item;

	Radio189201ShowTrackInfoRunnable(Radio189201 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed before any state changes, so it is closed even though dialog 2
		// follows.
		radio.removeDialog(3);

		Radio189201.clearPendingTrackInfoItem(radio);
		Radio189201.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio189201.resetTrackInfoScrollY(radio);

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
