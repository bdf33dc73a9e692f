package com.zentetix.maro2107;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a live stream, a downloadable file, an asset or a playlist URL.
 */
public class AudioItem implements Parcelable {

	/** What the uri names; the station's track type arrays hold these names. */
	public enum TrackType {
		STREAM, FILE, ASSET, PLAYLIST;

		boolean isLive() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** Stream or file URL; for an ASSET the file name under assets/&lt;playlist folder&gt;/. */
	public String uri;

	public String title;

	public String description;

	public String artist = "";

	public String album = "";

	public String year = "";

	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** Returns the shared item that stands for "no item". */
	static AudioItem empty() {
		return EMPTY;
	}

	/** Tells whether the uri is worth showing (not an asset name). */
	boolean hasUri() {
		return type != TrackType.ASSET && !uri.isEmpty();
	}

	/** Tells whether the item is a downloadable file. */
	boolean isCacheable() {
		return type == TrackType.FILE;
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Tells whether the other item names the same track (same uri). */
	boolean matches(AudioItem other) {
		return other != null && uri.equals(other.uri);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && type == other.type
				&& Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
				&& Objects.equals(year, other.year);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, type, artist, album, year);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
