/*
 * Removes dialog 3, clears the Radio189197's pending item and lookup task, then shows the item's
 * own title and description in dialog 2.
 */
package com.zentetix.maro2107;

final class Radio189197ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;

    Radio189197ShowTrackInfoRunnable(Radio189197 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio189197.clearPendingTrackInfoItem(radio);
        Radio189197.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // These fields are blanked so that nothing left over from a previous item appears.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189197.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio189197 radio;
}
