/*
 * Writes a lookup result into the Radio189197 trackInfo fields and shows dialog 2. The item gives
 * title and description, and the result gives artist, album and year when non-null; shoutcast is
 * always blank.
 */
package com.zentetix.maro2107;

final class Radio189197TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;

    Radio189197TrackInfoDialogListener(Radio189197 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio189197.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A missing result clears these rather than keeping an earlier item's values.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189197.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio189197.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }

    final Radio189197 radio;
}
