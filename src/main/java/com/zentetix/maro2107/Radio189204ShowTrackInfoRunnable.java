/*
 * Opens dialog 2 for a Radio189204 item when no tags were fetched. It removes dialog 3 and clears
 * the pending item and the task. It then fills title and description from the item, empties the
 * four other fields, and resets the scroll position.
 */
package com.zentetix.maro2107;

final class Radio189204ShowTrackInfoRunnable implements Runnable {
    final Radio189204 radio;
    final AudioItem item;

    Radio189204ShowTrackInfoRunnable(Radio189204 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the pending item and task are cleared.
        radio.removeDialog(3);

        Radio189204.clearPendingTrackInfoItem(radio);

        Radio189204.clearTrackInfoTask(radio);

        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        Radio189204.resetTrackInfoScrollY(radio);

        // The flag is set just before dialog 2 is shown, so it is already true when the dialog
        // opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
