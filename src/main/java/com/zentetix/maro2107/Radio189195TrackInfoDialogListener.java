/*
 * Copies a lookup result into the Radio189195 trackInfo fields and shows dialog 2. Title and
 * description come from the item, artist, album and year come from the result when it is non-null,
 * and shoutcast is set blank.
 */
package com.zentetix.maro2107;

final class Radio189195TrackInfoDialogListener implements TrackInfoListener {
    final Radio189195 radio;

    final AudioItem item;

    Radio189195TrackInfoDialogListener(final Radio189195 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio189195.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // Without a result, the three fields are cleared so that an earlier item's values do not
        // linger.
        if (trackInfo != null) {
            radio.trackInfoArtist     = trackInfo.artist;
            radio.trackInfoAlbum      = trackInfo.album;
            radio.trackInfoYear       = trackInfo.year;
        } else {
            radio.trackInfoArtist     = "";
            radio.trackInfoAlbum      = "";
            radio.trackInfoYear       = "";
        }
        radio.trackInfoShoutcast   = "";
        radio.trackInfoDescription = item.description;
        Radio189195.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio189195.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
