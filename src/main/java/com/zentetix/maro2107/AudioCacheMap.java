/*
 * Holds the audio cache in memory as a map from track URI to an immutable CacheItem, with most
 * methods locking on the instance. Each setter copies the current entry, or the empty NONE entry
 * for an unknown URI, with one field changed and stores it through put, which calls the listener
 * only when the state differs. The map travels between components as a Parcelable and is saved to
 * and loaded from a private file by writeTo and readFrom; the listener goes with neither.
 */
package com.zentetix.maro2107;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The audio cache in memory: track URI to its entry. Entries are replaced, never changed.
 */
public final class AudioCacheMap implements Parcelable, AudioCacheManager {

	/** Shared empty map; its setters do nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Reads the count, then per entry the URI, state name, cached as 1 or 0, progress and file
	 * name, in the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap cache = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readString();
				CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readString());
				boolean cached = in.readInt() != 0;
				int progress = in.readInt();
				cache.map.put(uri, new CacheItem(state, cached, progress, in.readString()));
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * readFrom rejects a file that starts with any other value.
	 */
	private static final int VERSION = 1;

	/**
	 * HashMap allows a null URI key; the parcel form carries such an entry while writeTo leaves it
	 * out.
	 */
	private final HashMap<String, CacheItem> map = new HashMap<String, CacheItem>();

	/** Not parcelled or saved. */
	private Listener listener;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(map.size());
		for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.fileName);
		}
	}

	/** Writes the entries to a cache file. */
	synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		// The count goes before the entries, so null-key entries, skipped below, must be left out
		// of it too, or readFrom would try to read one entry more than was written.
		int count = 0;
		for (String uri : map.keySet()) {
			if (uri != null) {
				count++;
			}
		}
		// File layout: version int, count int, then per entry the URI and state name as modified
		// UTF-8, cached as a boolean, progress as an int and the file name as UTF-8.
		out.writeInt(VERSION);
		out.writeInt(count);
		for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
			out.writeUTF(item.fileName);
		}
		// Only flushes; closing the underlying stream is left to the caller.
		out.flush();
	}

	/** Reads a map written by {@link #writeTo}. */
	static AudioCacheMap readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// A version mismatch becomes an IOException, which AudioCacheLoader turns into its ERROR
		// broadcast.
		if (in.readInt() != VERSION) {
			throw new IOException("Unknown audio cache version");
		}
		AudioCacheMap cache = new AudioCacheMap();
		for (int count = in.readInt(); count > 0; count--) {
			String uri = in.readUTF();
			// An unknown state name makes valueOf throw IllegalArgumentException, which
			// AudioCacheLoader also catches.
			CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
			boolean cached = in.readBoolean();
			int progress = in.readInt();
			cache.map.put(uri, new CacheItem(state, cached, progress, in.readUTF()));
		}
		return cache;
	}

	/**
	 * Every setter ends here, and all of them are synchronized, so the listener is called on the
	 * caller's thread while this map's lock is held. The shared EMPTY map ignores writes. The old
	 * state comes from getItem, so a new URI counts as NONE: storing a new URI as NONE fires no
	 * callback, while any other state does.
	 */
	private void put(String fromUri, CacheItem item) {
		if (this == EMPTY) {
			return;
		}
		CacheItem.CacheState old = getItem(fromUri).state;
		map.put(fromUri, item);
		if (item.state != old && listener != null) {
			listener.onStatusChanged(fromUri, item.state);
		}
	}

	@Override
	public synchronized boolean containsItem(String fromUri) {
		return map.containsKey(fromUri);
	}

	@Override
	public synchronized boolean hasFile(String fromUri) {
		return getItem(fromUri).cached;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = map.get(uri);
		// An unknown URI gets the shared entry NONE, not cached, progress 0 and file name "", so
		// callers never receive null.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// Built afresh on each call from the external storage root; the directory is not created
		// here.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zentetix.maro2107/cache")
				.getPath();
	}

	@Override
	public synchronized String getPath(String fromUri) {
		String fileName = getItem(fromUri).fileName;
		// An empty file name means there is no file, and the result is then "" rather than the
		// bare directory path.
		return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
	}

	@Override
	public synchronized String getFileName(String fromUri) {
		return getItem(fromUri).fileName;
	}

	/** A file name for the URI that no other entry and no cached file uses yet. */
	@Override
	public synchronized String createFileName(String fromUri) {
		// URLUtil.guessFileName derives a name from the URI. If that name is taken, the loop tries
		// track-1.mp3, then track-2.mp3 and so on for a name such as track.mp3, until one is free.
		String name = URLUtil.guessFileName(fromUri, null, null);
		int dot = name.lastIndexOf('.');
		// lastIndexOf splits "a.b.mp3" into base "a.b" and extension ".mp3"; a name with no dot
		// takes the number at its end.
		String base = dot < 0 ? name : name.substring(0, dot);
		String extension = dot < 0 ? "" : name.substring(dot);
		String fileName = name;
		for (int n = 1; isTaken(fromUri, fileName); n++) {
			fileName = base + "-" + n + extension;
		}
		return fileName;
	}

	/**
	 * A name is taken when a file of that name exists in the cache directory or another URI's
	 * entry uses it; the URI's own entry is not checked, though its file on disk still counts.
	 */
	private boolean isTaken(String fromUri, String fileName) {
		if (new File(getCacheDirectory(), fileName).exists()) {
			return true;
		}
		for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
			if (!Objects.equals(entry.getKey(), fromUri) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void setComplete(String fromUri, boolean value) {
		CacheItem item = getItem(fromUri);
		put(fromUri, new CacheItem(item.state, value, item.progress, item.fileName));
	}

	@Override
	public synchronized void setListener(Listener listener) {
		if (this != EMPTY) {
			this.listener = listener;
		}
	}

	@Override
	public synchronized void setProgress(String fromUri, int value) {
		CacheItem item = getItem(fromUri);
		put(fromUri, new CacheItem(item.state, item.cached, value, item.fileName));
	}

	@Override
	public synchronized void setProgressStatus(String fromUri, int value, CacheItem.CacheState status) {
		CacheItem item = getItem(fromUri);
		// State and progress change in one replacement, so the listener is called at most once.
		put(fromUri, new CacheItem(status, item.cached, value, item.fileName));
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
		CacheItem item = getItem(fromUri);
		put(fromUri, new CacheItem(status, item.cached, item.progress, item.fileName));
	}

	@Override
	public synchronized void setPath(String fromUri, String filename) {
		CacheItem item = getItem(fromUri);
		put(fromUri, new CacheItem(item.state, item.cached, item.progress, filename));
	}
}
