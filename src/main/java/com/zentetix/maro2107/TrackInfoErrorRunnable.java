/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the radio
 * as context.
 */
package com.zentetix.maro2107;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio189206 radio;
    
    TrackInfoErrorRunnable(final Radio189206 radio) {this.radio = radio;}
    
    @Override public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
