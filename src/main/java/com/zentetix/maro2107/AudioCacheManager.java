package com.zentetix.maro2107;

/**
 * Access to the audio cache: one entry per track URI, with its state and its file.
 */
public interface AudioCacheManager {

	/**
	 * Told when an entry's state changes.
	 */
	interface Listener {
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	boolean containsItem(String fromUri);

	boolean hasFile(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	CacheItem getItem(String uri);

	String getCacheDirectory();

	String getPath(String fromUri);

	String getFileName(String fromUri);

	String createFileName(String fromUri);

	void setComplete(String fromUri, boolean value);

	void setListener(Listener listener);

	void setProgress(String fromUri, int value);

	void setProgressStatus(String fromUri, int value, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setPath(String fromUri, String filename);
}
