/*
 * Runnable that closes dialog 3, clears the pending item and task, fills the track info fields
 * from the item with artist, album, year and shoutcast left blank, and then shows dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189199ShowTrackInfoRunnable implements Runnable {

	final Radio189199 radio;
	
	final AudioItem audioItem;
	
	Radio189199ShowTrackInfoRunnable(Radio189199 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}
	
	@Override
  	public final void run() {
  		radio.removeDialog(3);
		Radio189199.clearPendingTrackInfoItem(radio);
		Radio189199.clearTrackInfoTask(radio);

		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio189199.resetTrackInfoScrollY(radio);
		// The flag is set before showDialog(2), so the dialog sees it as showing.
		radio.showingTrackInfo = true;
		radio.showDialog(2);  		
    }
}
