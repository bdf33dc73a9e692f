package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189203Closure18 implements Runnable {
    final Radio189203 activity;

    Radio189203Closure18(Radio189203 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
