package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189197Closure18 implements Runnable {

    Radio189197Closure18(Radio189197 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio189197 radio;
}
