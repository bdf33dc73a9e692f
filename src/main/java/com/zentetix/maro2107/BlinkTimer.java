package com.zentetix.maro2107;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread, to blink the elapsed time while paused.
 */
class BlinkTimer {

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable loop;

	public BlinkTimer(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, 500);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
