/*
 * Callback that takes a fetched TrackInfo for one item and copies it into the radio's track info
 * fields, then shows dialog 2. A null result leaves artist, album and year blank instead of
 * failing.
 */
package com.zentetix.maro2107;

final class Radio189198TrackInfoDialogListener implements TrackInfoListener {

    Radio189198TrackInfoDialogListener(Radio189198 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio189198.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo means nothing came back, so blanks are used for the three fields it
        // would fill.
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
        Radio189198.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio189198.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio189198 radio;
}
