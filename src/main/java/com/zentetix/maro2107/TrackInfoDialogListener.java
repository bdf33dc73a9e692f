/*
 * Receives looked-up track info for an item, closes dialog 3, fills the radio's track info fields,
 * and opens dialog 2; title and description come from the item, artist, album and year from the
 * result.
 */
package com.zentetix.maro2107;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Radio189206 radio;
    final AudioItem item;
    
    TrackInfoDialogListener(final Radio189206 radio, final AudioItem item) {
        this.radio = radio; this.item = item;
    }
    
    @Override public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearPendingTrackInfoItem();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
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
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScrollY();
        radio.showingTrackInfo = true;
        radio.clearTrackInfoTask();
        radio.showDialog(2);
    }
}
