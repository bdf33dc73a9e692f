/*
 * Keeps an ordered list of AudioItems with a current index that steps forward or back, wrapping
 * around, either in list order or through a shuffle made when first needed. PlaylistExpander
 * gathers items from four parallel string arrays. It takes them as given, or downloads each
 * PLAYLIST entry and turns its numbered fileN lines, or else its plain lines, into STREAM items.
 * build() then copies the expander's settings and items into a new Playlist stamped with the
 * current time. PlaylistFile writes such a playlist as JSON to a private app file, reads it back,
 * and reports progress through a volatile LoadMode.
 */
package com.zentetix.maro2107;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of audio items with a current index and a play order.
 * Built by {@link PlaylistExpander}, stored by {@link PlaylistFile}.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	public String id;

	public String title;

	/** Folder under assets/ that holds the ASSET items. */
	public String folder;

	public ExpandMode expandMode = ExpandMode.AUTOMATIC;

	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

	public RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * Neither toJson nor isEqualTo uses this field, so a playlist read back from its file starts
	 * at Stopped.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/** Build (expansion) time in milliseconds. */
	long timestamp;

	final List<AudioItem> items = new ArrayList<>();

	/**
	 * -1 means no current item. setCurrentIndex keeps this within -1 to size()-1, and step()
	 * always leaves a valid index unless the list is empty.
	 */
	int current = -1;

	/**
	 * A permutation of the indexes 0..n-1 built on the first shuffled step. It is not saved, so a
	 * playlist read from its file gets a fresh order.
	 */
	private List<Integer> shuffled;

	private Playlist() {
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	/** Returns the current item index, or -1 when there is none. */
	int getCurrentIndex() {
		return current;
	}

	AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	void setCurrentIndex(int i) {
		current = isValidIndex(i) ? i : -1;
	}

	boolean isCurrentIndex(int i) {
		return i == getCurrentIndex();
	}

	String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the next item in play order, wrapping from the last to the first. */
	void advance(AdvanceReason reason) {
		step(1);
	}

	/** Moves to the previous item in play order, wrapping from the first to the last. */
	void previous() {
		step(-1);
	}

	private void step(int delta) {
		int n = size();
		if (n == 0) {
			current = -1;
			return;
		}
		if (order != PlaylistOrder.SHUFFLE) {
			// With no current item, forward starts at 0 and back at the last item. Adding n keeps
			// the dividend non-negative, since Java's % keeps its sign: current 0, delta -1, n 3
			// gives (0-1+3)%3 = 2, and current 2, delta 1 gives 0.
			current = current < 0 ? (delta > 0 ? 0 : n - 1) : (current + delta + n) % n;
			return;
		}
		// Rebuilt when missing or when the list size no longer matches, so every index appears
		// exactly once per cycle.
		if (shuffled == null || shuffled.size() != n) {
			shuffled = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				shuffled.add(i);
			}
			Collections.shuffle(shuffled);
		}
		// Steps through positions in the permutation, not raw indexes. With shuffled [2, 0, 1] and
		// current 0, pos is 1, so a forward step gives pos 2 and current 1. A current of -1 is not
		// found and starts at the first or last entry.
		int pos = shuffled.indexOf(current);
		pos = pos < 0 ? (delta > 0 ? 0 : n - 1) : (pos + delta + n) % n;
		current = shuffled.get(pos);
	}

	/** Tells whether the other playlist has the same id. */
	boolean isSameAs(Playlist other) {
		// Compares ids only, so two builds for one station with different items count as the same.
		return other != null && id.equals(other.id);
	}

	/** Tells whether the other object is a playlist with equal settings, position and items. */
	boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) other;
		// Compares every saved field, timestamp and current included, so two builds with equal
		// items still differ by build time. playerState and the shuffle order are not compared.
		return Objects.equals(id, p.id) && Objects.equals(title, p.title)
				&& Objects.equals(folder, p.folder) && timestamp == p.timestamp
				&& expandMode == p.expandMode && order == p.order && repeatMode == p.repeatMode
				&& current == p.current && items.equals(p.items);
	}

	/** Tells whether the track types hold a PLAYLIST entry, which expansion fetches. */
	static boolean isExpandable(Context ctx, int typesResId, int filesResId) {
		return Arrays.asList(ctx.getResources().getStringArray(typesResId))
				.contains(AudioItem.TrackType.PLAYLIST.name());
	}

	/** Called before the activities' playlist checks; nothing to prepare. */
	static void prepare() {
	}

	/**
	 * Builds a playlist from the track arrays: as they are (offline), or with each
	 * PLAYLIST entry fetched and replaced by its streams.
	 */
	public static class PlaylistExpander {

		/**
		 * Matches a case-insensitive key file or title, a number and a value. For File2=abc, group
		 * 1 is File, group 2 is 2 and group 3 is abc. The number pairs a file with its title.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

		public String folder;

		public ExpandMode expandMode = ExpandMode.AUTOMATIC;

		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

		public RepeatMode repeatMode = RepeatMode.OFF;

		/** Becomes the playlist's title. */
		public String ownerClassName;

		private final String id;

		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * These flags are volatile so that another thread calling isPending, isRunning or cancel()
		 * sees the values that expand sets, and so the expand loop sees a cancel.
		 */
		private volatile boolean started;

		private volatile boolean running;

		private volatile boolean cancelled;

		private boolean lostPlaylists;

		PlaylistExpander(Context context) {
			this(context.getClass().getName(), null);
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			ownerClassName = title;
		}

		/** Adds the items of the track arrays as they are. */
		PlaylistExpander withResources(Context ctx, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			String[] files = ctx.getResources().getStringArray(filesResId);
			String[] titles = ctx.getResources().getStringArray(titlesResId);
			String[] descriptions = ctx.getResources().getStringArray(descriptionsResId);
			String[] types = ctx.getResources().getStringArray(typesResId);
			// Only as many rows as the shortest array holds are used: 5 files and 4 titles give 4
			// items. An unknown type name makes valueOf throw IllegalArgumentException.
			int n = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
			for (int i = 0; i < n; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		/** Adds the items of the track arrays, fetching each PLAYLIST entry (network). */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			boolean hadPlaylists = false;
			int fetched = 0;
			int n = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
			// Cancellation is checked before each entry, so items added so far stay and a fetch
			// already under way finishes first.
			for (int i = 0; i < n && !isCancelled(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
				if (type != AudioItem.TrackType.PLAYLIST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				hadPlaylists = true;
				try {
					fetched += addStreams(fetch(files[i]), titles[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Two PLAYLIST entries that both fail leave fetched at 0, so the build is lost. If one
			// of them yields 3 streams, it is not. Arrays with no PLAYLIST entry never count as
			// lost.
			lostPlaylists = hadPlaylists && fetched == 0;
			running = false;
			return this;
		}

		private int addStreams(List<String> lines, String title, String description) {
			// The LinkedHashMap keeps files in the order their lines appear, while titles are only
			// looked up by number. A repeated number keeps the later value.
			Map<String, String> files = new LinkedHashMap<>();
			Map<String, String> names = new HashMap<>();
			for (String line : lines) {
				Matcher m = PLS_LINE.matcher(line);
				if (m.matches()) {
					(m.group(1).equalsIgnoreCase("file") ? files : names).put(m.group(2), m.group(3).trim());
				}
			}
			int count = 0;
			// The PLS form applies when any fileN line matched or when the first line is a
			// [playlist] header in any case. The plain form is then never tried, so a header with
			// no fileN lines yields 0 streams, and a file without a matching titleN takes the
			// entry's own title.
			if (!files.isEmpty() || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"))) {
				for (Map.Entry<String, String> e : files.entrySet()) {
					String name = names.get(e.getKey());
					items.add(new AudioItem(e.getValue(), name == null ? title : name, description,
							AudioItem.TrackType.STREAM));
					count++;
				}
				return count;
			}
			// In the plain form, every non-empty line not starting with # becomes one STREAM item.
			// fetch has already trimmed the lines, so lines holding only spaces are skipped too.
			for (String line : lines) {
				if (!line.isEmpty() && !line.startsWith("#")) {
					items.add(new AudioItem(line, title, description, AudioItem.TrackType.STREAM));
					count++;
				}
			}
			return count;
		}

		private static List<String> fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// These timeouts bound how long a stalled connect or read can block the expand loop,
			// and so how late a cancel takes effect.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try (InputStream in = connection.getInputStream()) {
				List<String> lines = new ArrayList<>();
				// Splits on CRLF, LF or a lone CR, so line endings from any platform give the same
				// lines.
				for (String line : readText(in).split("\r?\n|\r")) {
					lines.add(line.trim());
				}
				return lines;
			} finally {
				connection.disconnect();
			}
		}

		/** Returns the playlist, or null when cancelled or when no PLAYLIST entry yielded a stream. */
		Playlist build() {
			if (isCancelled() || lostPlaylists) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = ownerClassName;
			playlist.folder = folder;
			playlist.expandMode = expandMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			// The items are copied into the playlist's own list, so later additions to the
			// expander do not reach it. current stays -1.
			playlist.items.addAll(items);
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		void cancel() {
			// Only sets the flag. expand sees it before its next entry, and build() then returns
			// null.
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return running;
		}
	}

	/** Loads and saves one playlist as JSON in the app's private files. */
	public static class PlaylistFile {

		enum LoadMode { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * load and save set RUNNING and then DONE or ERROR. load leaves a CANCELLED value in place
		 * and stops at its next check.
		 */
		volatile LoadMode loadMode = LoadMode.PENDING;

		/** The loaded playlist's build time in milliseconds. */
		long timestamp;

		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * load returns at once if already cancelled, reads the whole file, and checks again so
		 * that a cancel during the read drops the text before parsing. A missing file, bad JSON or
		 * an unknown enum name sets ERROR unless cancelled, and reaches the caller as an
		 * IOException.
		 */
		void load(Context ctx, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			loadMode = LoadMode.RUNNING;
			try (InputStream in = ctx.openFileInput(filename)) {
				String text = readText(in);
				if (isCancelled()) {
					return;
				}
				Playlist p = fromJson(new JSONObject(text));
				timestamp = p.timestamp;
				playlist = p;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				if (!isCancelled()) {
					loadMode = LoadMode.ERROR;
				}
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (!isCancelled()) {
				loadMode = LoadMode.DONE;
			}
		}

		/** Returns the loaded playlist, or null. */
		Playlist getPlaylist(Context ctx) {
			return playlist;
		}

		/**
		 * MODE_PRIVATE replaces any earlier file of that name. Unlike load, save never checks for
		 * cancellation.
		 */
		void save(Context ctx, String filename) throws IOException {
			loadMode = LoadMode.RUNNING;
			try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				loadMode = LoadMode.ERROR;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			loadMode = LoadMode.DONE;
		}

		boolean isPending() {
			return loadMode == LoadMode.PENDING;
		}

		boolean isRunning() {
			return loadMode == LoadMode.RUNNING;
		}

		boolean isFailed() {
			return loadMode == LoadMode.ERROR;
		}

		boolean isCancelled() {
			return loadMode == LoadMode.CANCELLED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
			}
			return new JSONObject().put("timestamp", p.timestamp).put("id", p.id).put("title", p.title)
					.put("folder", p.folder).put("expandMode", p.expandMode.name())
					.put("order", p.order.name()).put("repeatMode", p.repeatMode.name())
					.put("current", p.current).put("items", items);
		}

		/**
		 * The getX calls throw JSONException on a missing key, and valueOf throws
		 * IllegalArgumentException on an unknown name; load catches both. id, title and folder use
		 * optString, so a missing key gives null.
		 */
		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist p = new Playlist();
			p.timestamp = o.getLong("timestamp");
			p.id = o.optString("id", null);
			p.title = o.optString("title", null);
			p.folder = o.optString("folder", null);
			p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
			p.order = PlaylistOrder.valueOf(o.getString("order"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			// The stored index is taken as is, without setCurrentIndex's range check.
			p.current = o.getInt("current");
			JSONArray items = o.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject j = items.getJSONObject(i);
				AudioItem item = new AudioItem(j.getString("uri"), j.getString("title"),
						j.getString("description"), AudioItem.TrackType.valueOf(j.getString("type")));
				item.artist = j.getString("artist");
				item.album = j.getString("album");
				item.year = j.getString("year");
				p.items.add(item);
			}
			return p;
		}
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks, then decodes all bytes as UTF-8 at once, so a
	 * multi-byte character split across two chunks still decodes correctly.
	 */
	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
