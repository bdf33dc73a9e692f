package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189199Closure18 implements Runnable {

    final Radio189199 owner;
    
	Radio189199Closure18(Radio189199 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
