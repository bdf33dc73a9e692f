package com.zentetix.maro2107;

/**
 * The tags of one file; a missing tag is "".
 */
final class TrackInfo {

	final String artist;

	final String album;

	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
