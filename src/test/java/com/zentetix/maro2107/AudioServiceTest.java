/*
 * Robolectric tests that drive AudioService the way a station does, through play, pause, next,
 * previous and stop intents, and read back its broadcasts through events(). ShadowMediaPlayer gets
 * media info for each data source, so preparing, playing, completion and errors happen as idle()
 * advances the main looper's clock. The playlist is built from the Radio189195 resource arrays
 * with an assets folder. Each events() call returns and clears the broadcasts sent since the
 * previous call, so every assertion sees only what the last step caused.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Playback as a station drives it: intents in, broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private Application app;

	private AudioService service;

	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a minute of media for every source, prepared after 100 ms
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Builds the playlist from the station's file, title, description and type arrays; asset
		// items are opened under the folder set here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.folder = "Radio189195/radio_playlist_673157_657151_189195";
		playlist = expander.withResources(app, R.array.Radio189195_track_files, R.array.Radio189195_track_titles,
				R.array.Radio189195_track_descriptions, R.array.Radio189195_track_types).build();
	}

	@Test
	public void playsPausesStopsAndMovesThroughIntents() {
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(
				new Intent("com.zentetix.maro2107.audio.action.START", null, app, AudioService.class));
		assertSame(service, binder.service.get());
		service.setPlaylist(playlist);

		// The player type extra travels with every state broadcast, here as the trailing 3 in
		// "Preparing 3".
		send(play(0).putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3));
		assertEquals("Radio 189195", service.getTrackTitle());
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 3", "TRACK_CHANGED 0"), events());
		// Preparation takes the 100 ms set in setUp; after it come Playing and the now-playing
		// text.
		idle(100);
		assertEquals(Arrays.asList("STATE_CHANGED Playing 3", "NOW_PLAYING_TEXT_CHANGED Radio 189195"), events());
		assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
		idle(5000);
		// The shadow player advances with the looper clock, so 5 s of idling reads as position
		// 5000.
		assertEquals(5000, service.getPosition());

		send(action(service.getPauseAction()));
		assertEquals(Arrays.asList("STATE_CHANGED Paused 3", "POSITION_CHANGED 5000"), events());
		// Playing the current index again resumes playback: only Playing is broadcast, with no
		// Preparing and no TRACK_CHANGED.
		send(play(playlist.getCurrentIndex()));
		assertEquals(Arrays.asList("STATE_CHANGED Playing 3"), events());

		send(action(service.getNextAction()));
		// Next and previous each start preparing the neighbouring index, moving from 0 to 1 and
		// back to 0.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 3", "TRACK_CHANGED 1"), events());
		send(action(service.getPreviousAction()));
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 3", "TRACK_CHANGED 0"), events());

		send(action(service.getStopAction()));
		assertEquals(Arrays.asList("STATE_CHANGED Stopped 3"), events());
		assertFalse(service.hasTrack());
		assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
		// After stop the position reads -1 and the title falls back to the no_track string.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void completionOfTheLastItemAnAssetFollowsRepeatMode() {
		service.setPlaylist(playlist);
		// No PLAYER_TYPE extra is sent here, so the broadcasts carry type 0.
		send(play(2));
		idle(100);
		// the asset opened from assets/<folder>/station_id.wav
		assertTrue(service.isPlaying() && !service.isStreaming());
		// Drops the Preparing and Playing broadcasts so the next list holds only what completion
		// caused.
		events();

		// Idling the full 60 s completes item 2, the last item; with the default repeat mode
		// playback stops.
		idle(60000);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped 0"), events());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(play(2));
		idle(100);
		events();
		idle(60000);
		// In ONE_TRACK mode, completion restarts the same index 2.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 0", "TRACK_CHANGED 2"), events());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The replay of item 2 that the last completion started is still preparing, and 100 ms
		// lets it play before completion is tried under ALL_TRACKS.
		idle(100);
		events();
		idle(60000);
		// In ALL_TRACKS mode, completion of the last item wraps around to index 0.
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 0", "TRACK_CHANGED 0"), events());
	}

	@Test
	public void errorsStopThenReport() {
		// the backup stream is unplayable (no media info); the main one fails a second in
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The error fires 1000 ms into playback with what 1 and extra -1004, which the service
		// reports as "MediaPlayer error 1/-1004".
		failing.scheduleErrorAtOffset(1000, 1, -1004);
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				source.equals(DataSource.toDataSource("http://stream.example.org:8000/radio189195/backup"))
						? null : failing);
		service.setPlaylist(playlist);

		send(play(1));
		idle(1000);
		List<String> events = events();
		assertEquals(Arrays.asList("STATE_CHANGED Preparing 0", "TRACK_CHANGED 1", "STATE_CHANGED Stopped 0"),
				events.subList(0, 3));
		// The fourth broadcast carries ShadowMediaPlayer's message for a source that has no media
		// info.
		assertTrue(events.get(3), events.get(3).startsWith("ERROR Don't know what to do with dataSource"));
		assertEquals(4, events.size());
		// After the error the current item is reset to the shared empty item.
		assertSame(AudioItem.empty(), service.getCurrentItem());

		send(play(0));
		idle(1000);
		events = events();
		// Only the tail is compared: the stop and the error that follow once playback reaches 1000
		// ms.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped 0", "ERROR MediaPlayer error 1/-1004"),
				events.subList(events.size() - 2, events.size()));

		service.setPlaylist(null);
		send(play(0));
		// Without a playlist, a play request stops at once with the no_playlist error, before any
		// idling.
		assertEquals(Arrays.asList("STATE_CHANGED Stopped 0", "ERROR " + app.getString(R.string.error_no_playlist)),
				events());
	}

	private Intent action(String action) {
		return new Intent(action, null, app, AudioService.class);
	}

	private Intent play(int index) {
		return action(service.getPlayAction()).putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
	}

	private void send(Intent intent) {
		service.onStartCommand(intent, 0, 1);
		// Runs whatever the command posted to the main looper before the test reads the
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due by then, including the
		// shadow player's prepare, completion and error events.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The broadcasts sent since the last call, each as its action and extras. */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			String e = i.getAction().replace("com.zentetix.maro2107.broadcast.", "");
			// Extras are appended in this fixed order, e.g. a state change reads "STATE_CHANGED
			// Playing 3".
			for (String key : new String[] { "STATE", "PLAYER_TYPE", "TRACK_INDEX", "NOW_PLAYING_TEXT",
					"SEEK_POSITION", "ERROR_MESSAGE" }) {
				if (i.hasExtra("com.zentetix.maro2107.extra." + key)) {
					e += " " + i.getExtras().get("com.zentetix.maro2107.extra." + key);
				}
			}
			events.add(e);
		}
		// Clearing makes the next call return only newer broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return events;
	}
}
