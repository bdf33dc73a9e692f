package com.zentetix.maro2107;

import java.util.Locale;

/**
 * Formats a playback position as m:ss, or h:mm:ss from one hour.
 */
class TimeFormatter {

	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
