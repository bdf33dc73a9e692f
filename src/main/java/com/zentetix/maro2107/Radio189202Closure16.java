package com.zentetix.maro2107;

final class Radio189202Closure16
    implements TrackInfoListener
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio189202.access$4900(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189202.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio189202.access$5100(radio);
        radio.showDialog(2);
    }

    Radio189202Closure16(Radio189202 radio189202, AudioItem audioitem)
    {
        radio = radio189202;
        item = audioitem;
    }
}
