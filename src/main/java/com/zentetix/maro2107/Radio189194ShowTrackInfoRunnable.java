/*
 * Shows one item's stored title and description in dialog 2, after removing dialog 3 and clearing
 * the radio's pending item and lookup task.
 */
package com.zentetix.maro2107;

final class Radio189194ShowTrackInfoRunnable implements Runnable {
    final Radio189194 radio;

    final AudioItem item;

    Radio189194ShowTrackInfoRunnable(final Radio189194 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss refresh progress spinner.
        radio.removeDialog(3);
        Radio189194.clearPendingTrackInfoItem(radio);

        // Display track info.
        Radio189194.clearTrackInfoTask(radio);
        radio.trackTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier item are
        // not shown.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio189194.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
