package com.zentetix.maro2107;

final class Radio189194Closure17 implements Runnable {
    final Radio189194 outer;

    final AudioItem item;

    Radio189194Closure17(final Radio189194 outerClass, AudioItem audioItem) {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dismiss refresh progress spinner.
        outer.removeDialog(3);
        Radio189194.access$4900(outer);

        // Display track info.
        Radio189194.access$5100(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio189194.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
