package com.zentetix.maro2107;

final class Radio189197Closure15 implements ItemInfoTask.TrackInfoCallback {
    final AudioItem item;

    Radio189197Closure15(Radio189197 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Radio189197.access$2800(radio, item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -1:
            case -3:
                radio.lastBadHtml = s;
                break;
        }
    }

    final Radio189197 radio;
}
