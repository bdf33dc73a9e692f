/*
 * Runnable that closes dialog 3, clears the radio's pending item and task, fills its track info
 * fields from the item, and then shows dialog 2. Artist, album, year and shoutcast text are left
 * blank.
 */
package com.zentetix.maro2107;

final class Radio189198ShowTrackInfoRunnable implements Runnable {

    Radio189198ShowTrackInfoRunnable(Radio189198 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio189198.clearPendingTrackInfoItem(radio);
        Radio189198.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189198.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        // Every field is set before showDialog(2), so anything that reads them while that dialog
        // opens sees this item's values.
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio189198 radio;
}
