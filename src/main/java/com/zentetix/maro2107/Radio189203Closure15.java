package com.zentetix.maro2107;

final class Radio189203Closure15 implements ItemInfoTask.TrackInfoCallback {
    final Radio189203 activity;
    final AudioItem item;

    Radio189203Closure15(Radio189203 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // A Shoutcast track info was parsed.
        Radio189203.access$2800(activity, this.item, info);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                // Keep the HTML of the failed server response.
                activity.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
