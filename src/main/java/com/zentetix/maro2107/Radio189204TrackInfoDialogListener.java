/*
 * Turns a fetched TrackInfo for one item into the fields of a Radio189204 and shows dialog 2. It
 * drops dialog 3 and the pending item first. Title and description always come from the item, the
 * three tag fields from the result, and the Shoutcast field is emptied. The scroll position is
 * reset and the task is cleared last.
 */
package com.zentetix.maro2107;

final class Radio189204TrackInfoDialogListener implements TrackInfoListener {
    final Radio189204 radio;
    final AudioItem item;

    Radio189204TrackInfoDialogListener(Radio189204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A track info was parsed.
        radio.removeDialog(3);

        Radio189204.clearPendingTrackInfoItem(radio);

        radio.trackInfoTitle = this.item.title;

        // A null TrackInfo, which RemoteInfoTask passes when reading fails, yields empty strings
        // for artist, album and year, not nulls.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        Radio189204.resetTrackInfoScrollY(radio);

        radio.showingTrackInfo = true;

        // The task reference is cleared only after all fields are filled.
        Radio189204.clearTrackInfoTask(radio);

        radio.showDialog(2);
    }
}
