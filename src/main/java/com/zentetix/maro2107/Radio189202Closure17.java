package com.zentetix.maro2107;

final class Radio189202Closure17
    implements Runnable
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio189202.access$4900(radio);
        Radio189202.access$5100(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189202.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio189202Closure17(Radio189202 radio189202, AudioItem audioitem)
    {
        radio = radio189202;
        item = audioitem;
    }
}
