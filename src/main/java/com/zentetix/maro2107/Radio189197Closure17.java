package com.zentetix.maro2107;

final class Radio189197Closure17 implements Runnable {
    final AudioItem item;

    Radio189197Closure17(Radio189197 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio189197.access$4900(radio);
        Radio189197.access$5100(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189197.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio189197 radio;
}
