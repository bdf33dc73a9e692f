package com.zentetix.maro2107;

final class Radio189195Closure17 implements Runnable {
    final Radio189195 outer;

    final AudioItem item;

    Radio189195Closure17(final Radio189195 outerClass, AudioItem audioItem) {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dismiss refresh progress spinner.
        outer.removeDialog(3);
        Radio189195.access$4900(outer);

        // Display track info.
        Radio189195.access$5100(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio189195.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
