/*
 * Fills the Radio189194 track fields from a lookup result and shows dialog 2. Title and
 * description always come from the item, artist, album and year come from trackInfo when it is
 * present, and shoutcast is always blank.
 */
package com.zentetix.maro2107;

final class Radio189194TrackInfoDialogListener implements TrackInfoListener {
    final Radio189194 radio;

    final AudioItem item;

    Radio189194TrackInfoDialogListener(final Radio189194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio189194.clearPendingTrackInfoItem(radio);
        radio.trackTitle = item.title;
        // A null result blanks the three fields instead of keeping an earlier item's values.
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum  = trackInfo.album;
            radio.trackYear   = trackInfo.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum  = "";
            radio.trackYear   = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio189194.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        Radio189194.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
