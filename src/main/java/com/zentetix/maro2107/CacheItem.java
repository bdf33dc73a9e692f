package com.zentetix.maro2107;

/**
 * One audio cache entry. Entries are never changed: the map replaces them.
 */
public final class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, 0, "");

	public final CacheState state;

	/** The entry has a complete downloaded file. */
	public final boolean cached;

	public final int progress;

	/** Name of the file in the cache directory, "" when there is none. */
	public final String fileName;

	public CacheItem(CacheState state, boolean cached, int progress, String fileName) {
		this.state = state;
		this.cached = cached;
		this.progress = progress;
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
