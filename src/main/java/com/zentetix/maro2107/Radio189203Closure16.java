package com.zentetix.maro2107;

final class Radio189203Closure16 implements TrackInfoListener {
    final Radio189203 activity;
    final AudioItem item;

    Radio189203Closure16(Radio189203 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A track info was parsed.
        activity.removeDialog(3);

        Radio189203.access$4900(activity);

        activity.trackInfoTitle = this.item.title;

        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        Radio189203.access$4700(activity);

        activity.showingTrackInfo = true;

        Radio189203.access$5100(activity);

        activity.showDialog(2);
    }
}
