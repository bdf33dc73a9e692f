package com.zentetix.maro2107;

/**
 * Receives the tags of a file on the UI thread; info is null when the file could not be read.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
