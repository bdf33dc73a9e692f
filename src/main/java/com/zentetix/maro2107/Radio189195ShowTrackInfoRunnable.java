/*
 * Shows an item's stored title and description in dialog 2 after removing dialog 3 and clearing
 * the pending item and lookup task of the Radio189195.
 */
package com.zentetix.maro2107;

final class Radio189195ShowTrackInfoRunnable implements Runnable {
    final Radio189195 radio;

    final AudioItem item;

    Radio189195ShowTrackInfoRunnable(final Radio189195 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss refresh progress spinner.
        radio.removeDialog(3);
        Radio189195.clearPendingTrackInfoItem(radio);

        // Display track info.
        Radio189195.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // The other fields are blanked so that nothing from a previously shown item remains.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189195.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
