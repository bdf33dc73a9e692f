package com.zentetix.maro2107;

final class Radio189198Closure15 implements ItemInfoTask.TrackInfoCallback {

    Radio189198Closure15(Radio189198 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Radio189198.access$2800(radio, item, shoutcastinfo);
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

    final AudioItem item;
    final Radio189198 radio;
}
