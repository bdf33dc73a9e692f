package com.zentetix.maro2107;

final class Radio189198Closure16 implements TrackInfoListener {

    Radio189198Closure16(Radio189198 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio189198.access$4900(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189198.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio189198.access$5100(radio);
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio189198 radio;
}
