package com.zentetix.maro2107;

final class Radio189194Closure16 implements TrackInfoListener {
    final Radio189194 outer;

    final AudioItem item;

    Radio189194Closure16(final Radio189194 outerClass, AudioItem audioItem) {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio189194.access$4900(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum  = trackInfo.album;
            outer.trackYear   = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum  = "";
            outer.trackYear   = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio189194.access$4700(outer);
        outer.showingTrackInfo = true;
        Radio189194.access$5100(outer);
        outer.showDialog(2);
    }
}
