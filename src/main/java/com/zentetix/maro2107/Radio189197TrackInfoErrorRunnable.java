/*
 * On a failed lookup, removes dialog 3 and shows a long unable_to_get_track_info toast, leaving
 * the pending item and task as they are.
 */
package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189197TrackInfoErrorRunnable implements Runnable {

    Radio189197TrackInfoErrorRunnable(Radio189197 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio189197 radio;
}
