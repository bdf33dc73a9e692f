package com.zentetix.maro2107;

final class Radio189195Closure16 implements TrackInfoListener {
    final Radio189195 outer;

    final AudioItem item;

    Radio189195Closure16(final Radio189195 outerClass, AudioItem audioItem) {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio189195.access$4900(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist     = trackInfo.artist;
            outer.trackInfoAlbum      = trackInfo.album;
            outer.trackInfoYear       = trackInfo.year;
        } else {
            outer.trackInfoArtist     = "";
            outer.trackInfoAlbum      = "";
            outer.trackInfoYear       = "";
        }
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;
        Radio189195.access$4700(outer);
        outer.showingTrackInfo = true;
        Radio189195.access$5100(outer);
        outer.showDialog(2);
    }
}
