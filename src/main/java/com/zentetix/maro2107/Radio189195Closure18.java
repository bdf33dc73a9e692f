package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189195Closure18 implements Runnable {
    final Radio189195 outer;

    Radio189195Closure18(final Radio189195 outerClass) {
        outer = outerClass;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
