/*
 * Callback that copies a fetched TrackInfo, or blanks when it is null, into the radio's track info
 * fields for the stored item. It then drops the task reference and shows dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189199TrackInfoDialogListener implements TrackInfoListener {

    final Radio189199 radio;
    
    final AudioItem audioItem;
    
	Radio189199TrackInfoDialogListener(Radio189199 radio, AudioItem item) {
		this.radio = radio;
		this.audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		radio.removeDialog(3);

		Radio189199.clearPendingTrackInfoItem(radio);

		radio.trackInfoTitle = audioItem.title;
		// Null means no info came back, so artist, album and year become empty strings.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio189199.resetTrackInfoScrollY(radio);
		
		radio.showingTrackInfo = true;
		Radio189199.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
