package com.zentetix.maro2107;

final class Radio189197Closure16 implements TrackInfoListener {
    final AudioItem item;

    Radio189197Closure16(Radio189197 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio189197.access$4900(radio);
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
        Radio189197.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio189197.access$5100(radio);
        radio.showDialog(2);
    }

    final Radio189197 radio;
}
