/*
 * Checks how playlists are built, navigated, tested for expandability, parcelled and saved. The
 * expand helper passes parallel file, title, description and type arrays to a PlaylistExpander,
 * and describe flattens the result into one string per item. Entries typed PLAYLIST are fetched
 * from the local HTTP host and replaced by the streams they list. tearDown stops the host after
 * each test.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * The path part matches the paths given to Host.serve, so BASE + "a.pls" is answered by
	 * "/radio189203/a.pls".
	 */
	private static final String BASE = "http://stream.example.org:8000/radio189203/";

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Host.stopHttp();
	}

	/**
	 * Titles and descriptions are generated as T0/D0, T1/D1 and so on, so every expanded item
	 * shows which source entry it came from.
	 */
	private static Playlist expand(String[] files, String... types) {
		String[] titles = new String[files.length];
		String[] descriptions = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "T" + i;
			descriptions[i] = "D" + i;
		}
		return new Playlist.PlaylistExpander("id", "owner").expand(files, titles, descriptions, types).build();
	}

	private static List<String> describe(Playlist p) {
		List<String> got = new ArrayList<>();
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			got.add(item.uri + " " + item.title + " " + item.description + " " + item.type);
		}
		return got;
	}

	@Test
	public void expandTurnsPlsAndM3uEntriesIntoStreams() throws Exception {
		Host.startHttp();
		// The lowercase file2 key has no Title2, yet the expected list still contains it, titled
		// T1 after its source entry.
		Host.serve("/radio189203/a.pls", "audio/x-scpls",
				"[playlist]\r\nFile1=http://live.example.org/1\r\nTitle1=One\r\nfile2=http://live.example.org/2\r\nNumberOfEntries=2\r\n");
		// The EXTINF title does not replace the source title: the expected item keeps T2.
		Host.serve("/radio189203/b.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Three\nhttp://live.example.org/3\n\n");
		Playlist p = expand(new String[] { BASE + "main", BASE + "a.pls", BASE + "b.m3u" }, "STREAM", "PLAYLIST", "PLAYLIST");
		// Entry 0 stays as given. Each PLAYLIST entry is replaced in place by its streams, all
		// typed STREAM, and all keep the source description.
		assertEquals(List.of(BASE + "main T0 D0 STREAM", "http://live.example.org/1 One D1 STREAM",
				"http://live.example.org/2 T1 D1 STREAM", "http://live.example.org/3 T2 D2 STREAM"), describe(p));
	}

	@Test
	public void failedFetchLeavesNoPlaylist() throws Exception {
		Host.startHttp();
		// Nothing is served at missing.pls, so build returns null rather than a partial list, and
		// the path is requested exactly once.
		assertNull(expand(new String[] { BASE + "main", BASE + "missing.pls" }, "STREAM", "PLAYLIST"));
		assertEquals(1, (int) Host.requests.get("/radio189203/missing.pls"));
	}

	@Test
	public void advanceAndPreviousWrapAndShuffleVisitsEveryTrack() {
		Playlist p = expand(new String[] { "a", "b", "c" }, "STREAM", "FILE", "ASSET");
		// Advancing the new playlist first lands on index 0. Previous from 0 wraps to 2, and
		// advance from 2 wraps back to 0.
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		// Previous from -1 also goes to the last index, 2.
		p.setCurrentIndex(-1);
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// Three shuffled advances over three items must reach every index, so no index repeats
		// within a round.
		p.order = Playlist.PlaylistOrder.SHUFFLE;
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			seen.add(p.getCurrentIndex());
		}
		assertEquals(Set.of(0, 1, 2), seen);
	}

	@Test
	public void onlyStationsWithPlaylistEntriesAreExpandable() {
		// Station 189195 lists no PLAYLIST type, so it is the one that is not expandable.
		assertTrue(Playlist.isExpandable(app, R.array.Radio189203_track_types, R.array.Radio189203_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Radio189204_track_types, R.array.Radio189204_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Radio189195_track_types, R.array.Radio189195_track_files));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		// Artist, album and year are set so that the parcel round trip covers them too.
		AudioItem item = expand(new String[] { "http://x/y.mp3" }, "FILE").getItem(0);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
		parcel.recycle();
	}

	@Test
	public void playlistFileKeepsEveryField() throws Exception {
		// Folder, order, repeat mode, owner, current index, an edited item and the timestamp must
		// all survive save and load for isEqualTo to hold.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.folder = "Radio189195/radio_playlist_673157_657151_189195";
		expander.order = Playlist.PlaylistOrder.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.ownerClassName = "Radio189195";
		Playlist p = expander.withResources(app, R.array.Radio189195_track_files, R.array.Radio189195_track_titles,
				R.array.Radio189195_track_descriptions, R.array.Radio189195_track_types).build();
		p.setCurrentIndex(2);
		p.getItem(1).artist = "Artist";
		p.timestamp = 1234L;
		new Playlist.PlaylistFile(p).save(app, "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, "p.json");
		assertEquals(1234L, file.timestamp);
		assertTrue(p.isEqualTo(file.getPlaylist(app)));
	}
}
