package com.zentetix.maro2107;

final class Radio189195Closure15 implements ItemInfoTask.TrackInfoCallback {
    final Radio189195 outer;

    final AudioItem item;

    Radio189195Closure15(final Radio189195 outerClass, AudioItem audioItem) {
        outer = outerClass;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio189195.access$2800(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = str;
                break;
            default:
                break;
        }
    }
}
