/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189198TrackInfoErrorRunnable implements Runnable {

    Radio189198TrackInfoErrorRunnable(Radio189198 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio189198 radio;
}
