package com.zentetix.maro2107;

final class Radio189198Closure17 implements Runnable {

    Radio189198Closure17(Radio189198 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio189198.access$4900(radio);
        Radio189198.access$5100(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio189198.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio189198 radio;
}
