/*
 * Robolectric tests that run every station's PlaylistManager through the same EXPAND, SAVE and
 * LOAD actions, although the managers expose their current playlist through static accessors with
 * different names. Each Manager record pairs a manager class with its setter and getter, and
 * station() derives the resource, folder, file and action names from the class name. run() starts
 * an explicit intent with the station's action and a FILENAME extra, has Host deliver it to the
 * manager, and returns the short broadcast names. Host's local HTTP server answers the live
 * playlist URLs. The status each manager writes to its shared preferences is checked for each
 * outcome.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of the extras the managers read; unlike the actions, it is the same for every
	 * station.
	 */
	private static final String EXTRA = "com.zentetix.maro2107.PlaylistManager.extra.";

	/** A manager class with its own static setter and getter of the current playlist. */
	private record Manager(Class<?> type, Consumer<Playlist> set, Supplier<Playlist> get) {
		String station() {
			// The station is the first 11 characters of the class name, e.g.
			// "Radio189194_PlaylistManager" gives "Radio189194"; every class in MANAGERS has a
			// name of that form.
			return type.getSimpleName().substring(0, 11);
		}
	}

	/**
	 * Twelve managers; Radio189194 and Radio189197 use accessor names that differ from the rest.
	 */
	private static final List<Manager> MANAGERS = List.of(
			new Manager(Radio189194_PlaylistManager.class, Radio189194_PlaylistManager::setSavedPlaylist, Radio189194_PlaylistManager::getSavedPlaylist),
			new Manager(Radio189195_PlaylistManager.class, Radio189195_PlaylistManager::setCurrentPlaylist, Radio189195_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189196_PlaylistManager.class, Radio189196_PlaylistManager::setCurrentPlaylist, Radio189196_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189197_PlaylistManager.class, Radio189197_PlaylistManager::setPlaylist, Radio189197_PlaylistManager::getPlaylist),
			new Manager(Radio189198_PlaylistManager.class, Radio189198_PlaylistManager::setCurrentPlaylist, Radio189198_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189199_PlaylistManager.class, Radio189199_PlaylistManager::setCurrentPlaylist, Radio189199_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189200_PlaylistManager.class, Radio189200_PlaylistManager::setCurrentPlaylist, Radio189200_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189201_PlaylistManager.class, Radio189201_PlaylistManager::setCurrentPlaylist, Radio189201_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189202_PlaylistManager.class, Radio189202_PlaylistManager::setCurrentPlaylist, Radio189202_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189203_PlaylistManager.class, Radio189203_PlaylistManager::setCurrentPlaylist, Radio189203_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189204_PlaylistManager.class, Radio189204_PlaylistManager::setCurrentPlaylist, Radio189204_PlaylistManager::getCurrentPlaylist),
			new Manager(Radio189206_PlaylistManager.class, Radio189206_PlaylistManager::setCurrentPlaylist, Radio189206_PlaylistManager::getCurrentPlaylist));

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.startHttp();
	}

	@After
	public void tearDown() {
		Host.stopHttp();
	}

	/** Sets the seed playlist the way the activities' expandPlaylist() does. */
	private void seed(Manager m) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The folder, order, repeat mode and owner name set here are expected back unchanged on
		// the expanded playlist, with the owner name as its title.
		expander.folder = m.station() + "/radio_playlist";
		expander.order = Playlist.PlaylistOrder.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		expander.ownerClassName = m.station();
		m.set.accept(expander.build());
	}

	private int array(Manager m, String name) {
		// Looks up arrays such as Radio189194_track_files by name; getIdentifier returns 0 when no
		// such array exists.
		return app.getResources().getIdentifier(m.station() + "_track_" + name, "array", app.getPackageName());
	}

	/** Runs one action through the manager; returns the broadcasts it sent (last part of each action). */
	private List<String> run(Manager m, String action, Intent intent) throws Exception {
		shadowOf(app).clearBroadcastIntents();
		intent.setAction("com.zentetix.maro2107." + m.station() + ".PlaylistManager.action." + action);
		intent.setClassName(app, m.type.getName());
		// Each station saves to and loads from its own file, e.g. Radio189203_playlist.json.
		intent.putExtra(EXTRA + "FILENAME", m.station() + "_playlist.json");
		app.startService(intent);
		// startService only queues the intent; Host creates the manager class and runs the queued
		// intent through it.
		Host.deliverStartedServices(app);
		List<String> sent = new ArrayList<>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			sent.add(b.getAction().replace("com.zentetix.maro2107." + m.station() + ".PlaylistManager.broadcast.", ""));
		}
		return sent;
	}

	private List<String> expand(Manager m) throws Exception {
		seed(m);
		// Passes the four resource array ids; SAVE_AFTER_EXPANDING asks for a save after
		// expanding, hence the expected PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
		return run(m, "EXPAND", new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private String status(Manager m) {
		// Each manager keeps its last STATUS in preferences named after its station, e.g. FRESH,
		// STALE, NOT_FOUND or ERROR_EXPANDING.
		return app.getSharedPreferences("com.zentetix.maro2107." + m.station() + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	@Test
	public void everyManagerExpandsSavesAndLoadsItsStation() throws Exception {
		// These bodies give the .pls and .m3u links of Radio189203 and Radio189204 one stream each
		// to expand into.
		Host.serve("/radio189203/listen.pls", "audio/x-scpls", "[playlist]\nFile1=http://live.example.org/a\nTitle1=A\nNumberOfEntries=1\n");
		Host.serve("/radio189204/listen.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://live.example.org/b\n");
		for (Manager m : MANAGERS) {
			String s = m.station();
			assertEquals(s, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand(m));
			Playlist expanded = m.get.get();
			List<String> uris = new ArrayList<>(Arrays.asList(app.getResources().getStringArray(array(m, "files"))));
			uris.removeIf(u -> u.endsWith("listen.pls") || u.endsWith("listen.m3u"));
			if (s.equals("Radio189203") || s.equals("Radio189204")) {
				uris.add(s.equals("Radio189203") ? "http://live.example.org/a" : "http://live.example.org/b");
			}
			List<String> got = new ArrayList<>();
			for (int i = 0; i < expanded.size(); i++) {
				got.add(expanded.getItemUri(i));
			}
			assertEquals(s, uris, got);
			assertEquals(List.of(s, s + "/radio_playlist", Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.ONE_TRACK),
					List.of(expanded.title, expanded.folder, expanded.order, expanded.repeatMode));

			// Clearing the in-memory playlist makes LOAD read it back from the saved file.
			m.set.accept(null);
			assertEquals(s, List.of("PLAYLIST_LOADED"), run(m, "LOAD", new Intent()));
			assertEquals(s, "FRESH", status(m));
			// The loaded playlist is a different instance, so it is compared with isEqualTo.
			assertTrue(s, expanded.isEqualTo(m.get.get()));
		}
	}

	@Test
	public void managerReportsMissingStaleAndFailedPlaylistsAndSaves() throws Exception {
		// Index 9 is Radio189203, whose .pls link is served below.
		Manager m = MANAGERS.get(9);
		// Nothing has been saved yet for this station, so LOAD fails and the status is NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(m, "LOAD", new Intent()));
		assertEquals("NOT_FOUND", status(m));

		// A playlist with no entries makes the expansion fail: only ERROR is sent, and no file is
		// written.
		Host.serve("/radio189203/listen.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");
		assertEquals(List.of("ERROR"), expand(m));
		assertEquals("ERROR_EXPANDING", status(m));
		assertFalse(app.getFileStreamPath("Radio189203_playlist.json").exists());

		Playlist old = new Playlist.PlaylistExpander(app).withResources(app, array(m, "files"),
				array(m, "titles"), array(m, "descriptions"), array(m, "types")).build();
		// Back-dates the playlist by two days, 2 × 86,400,000 ms = 172,800,000 ms, which a load
		// with the default maximum age treats as stale.
		old.timestamp -= 2 * 86400000L;
		m.set.accept(old);
		assertEquals(List.of("PLAYLIST_SAVED"), run(m, "SAVE", new Intent()));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(m, "LOAD", new Intent()));
		assertEquals("STALE", status(m));
		// The test expects a maximum age of 0 to accept the two-day-old file, so the same playlist
		// loads.
		assertEquals(List.of("PLAYLIST_LOADED"), run(m, "LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
		assertTrue(old.isEqualTo(m.get.get()));
	}
}
