package com.zentetix.maro2107;

import android.os.Environment;

/**
 * Audio cache settings. The app stores no cache preference, so these are fixed.
 */
final class CacheSettings {

	/** The cache directory lives on external storage, which must be mounted. */
	static boolean isCacheAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files stay cached after their track was played. */
	static boolean keepCached() {
		return true;
	}

	/** Queued entries are not downloaded again on their own. */
	static boolean autoDownload() {
		return false;
	}
}
