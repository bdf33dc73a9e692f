/*
 * Removes dialog 3, clears the pending item and lookup task of the Radio189196, and shows the
 * item's own title and description in dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189196ShowTrackInfoRunnable implements Runnable {
	final Radio189196 radio;
	final AudioItem item;

	Radio189196ShowTrackInfoRunnable(final Radio189196 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio189196.clearPendingTrackInfoItem(radio);
		Radio189196.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// Blanking these keeps an earlier item's details from showing.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio189196.resetTrackInfoScrollY(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
