/*
 * Opens track info dialog 2 for an item using only its title and description: closes dialog 3,
 * clears the pending item and task, blanks artist, album, year and Shoutcast fields, and resets
 * scrolling.
 */
package com.zentetix.maro2107;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio189206 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(final Radio189206 radio, final AudioItem item) {
        this.radio = radio; this.item = item;
    }
    
    @Override public final void run() {
        radio.removeDialog(3);
        radio.clearPendingTrackInfoItem();
        radio.clearTrackInfoTask();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScrollY();                  
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
