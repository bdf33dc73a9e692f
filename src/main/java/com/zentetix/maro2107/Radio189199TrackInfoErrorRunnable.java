/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189199TrackInfoErrorRunnable implements Runnable {

    final Radio189199 radio;
    
	Radio189199TrackInfoErrorRunnable(Radio189199 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
