package com.zentetix.maro2107;

/**
 * One parsed status line of a SHOUTCAST v1 server (7.html).
 */
final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;

	final int online;

	final int peakListeners;

	final int maxListeners;

	final int uniqueListeners;

	final int bitrate;

	private final String songTitle;

	ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one empty instance, so callers may compare with ==.
	 */
	static ShoutcastInfo empty() {
		return EMPTY;
	}
}
