/*
 * Shows dialog 2 for a Radio189202 item when no tags are available. Dialog 3 is dropped and the
 * pending item and task are cleared. Title and description are taken from the item, and artist,
 * album, year and Shoutcast text are set to empty strings.
 */
package com.zentetix.maro2107;

final class Radio189202ShowTrackInfoRunnable
    implements Runnable
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Closing dialog 3 happens first, so it is gone whichever path led here.
        radio.removeDialog(3);
        Radio189202.clearPendingTrackInfoItem(radio);
        Radio189202.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189202.resetTrackInfoScrollY(radio);
        // The showing flag is set before showDialog, so it is already true when dialog 2 opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio189202ShowTrackInfoRunnable(Radio189202 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
