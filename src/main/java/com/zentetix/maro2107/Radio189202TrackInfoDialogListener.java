/*
 * Copies a fetched TrackInfo for one item into a Radio189202 and opens dialog 2. It first removes
 * dialog 3 and clears the pending item. It then fills title and description from the item and
 * takes artist, album and year from the result. The Shoutcast field is emptied, the scroll
 * position is reset, and the task is cleared.
 */
package com.zentetix.maro2107;

final class Radio189202TrackInfoDialogListener
    implements TrackInfoListener
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio189202.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // For null, for example when RemoteInfoTask fails to read the source, the three tag fields
        // become empty strings rather than null.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189202.resetTrackInfoScrollY(radio);
        radio.showingTrackInfo = true;
        // Unlike the no-tags runnable, this clears the task last, right before the dialog opens.
        Radio189202.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }

    Radio189202TrackInfoDialogListener(Radio189202 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
