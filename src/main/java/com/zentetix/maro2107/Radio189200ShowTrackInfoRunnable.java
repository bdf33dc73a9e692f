/*
 * Runnable that closes dialog 3, clears the pending item and task, and loads the item's title and
 * description into the track info fields with the other fields blank. It then shows dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189200ShowTrackInfoRunnable implements Runnable {

	final Radio189200 radio;
	final AudioItem item;

	Radio189200ShowTrackInfoRunnable(Radio189200 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);

		Radio189200.clearPendingTrackInfoItem(radio);
		Radio189200.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio189200.resetTrackInfoScrollY(radio);

		// Marked as showing only after all fields are filled, right before the dialog opens.
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
