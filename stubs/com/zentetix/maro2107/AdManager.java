// Stand-in for an ad service: every member is a no-op, no ads are shown.
package com.zentetix.maro2107;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	public static void load(Activity activity, LinearLayout container) {
	}

	public static void resume() {
	}

	public static void onActivityStop(Activity activity) {
	}
}
