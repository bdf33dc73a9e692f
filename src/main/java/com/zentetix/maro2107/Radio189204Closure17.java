package com.zentetix.maro2107;

final class Radio189204Closure17 implements Runnable {
    final Radio189204 activity;
    final AudioItem item;

    Radio189204Closure17(Radio189204 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Radio189204.access$4900(activity);

        Radio189204.access$5100(activity);

        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        Radio189204.access$4700(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
