/*
 * Runs every station test once per station number, each against that station's own activity class
 * loaded by name. open serves the playlist files that the two expandable stations fetch, binds the
 * audio service, builds the activity and delivers the services it started. Every test therefore
 * begins with the station open and track 0 playing, and close stops the host afterwards. The
 * static helpers locate rows by title, pick items from a row's own context menu, and read dialog
 * texts.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of every station screen, each through the station's own activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] { { "189194" }, { "189195" }, { "189196" }, { "189197" }, { "189198" }, { "189199" }, { "189200" }, { "189201" }, { "189202" }, { "189203" }, { "189204" }, { "189206" } });
	}

	private final String station;

	private Application app;

	private AudioService audio;

	private Activity activity;

	public StationTest(String station) {
		this.station = station;
	}

	@Before
	public void open() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.mediaInfo();
		Host.startHttp();
		// Served for every station, so that 189203 and 189204, whose lists hold a PLAYLIST entry,
		// can expand.
		Host.serve("/radio189203/listen.pls", "audio/x-scpls",
				"[playlist]\nFile1=http://stream.example.org:8000/radio189203/extra\nTitle1=Extra\nNumberOfEntries=1\n");
		Host.serve("/radio189204/listen.m3u", "audio/x-mpegurl", "#EXTM3U\nhttp://stream.example.org:8000/radio189204/extra\n");
		audio = Host.bindAudioService(app);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName("com.zentetix.maro2107.Radio" + station).asSubclass(Activity.class));
		activity = controller.setup().get();
		// Delivers started services so playback and playlist loading have run before any test
		// body.
		Host.deliverStartedServices(app);
	}

	@After
	public void close() {
		Host.stopHttp();
	}

	@Test
	public void opensWithTitleAndTracks() {
		assertEquals("Radio " + station, activity.getActionBar().getTitle().toString());
		ViewGroup list = activity.findViewById(R.id.recycler);
		// Only a prefix is checked, because expanding stations append their streams after the main
		// and backup rows.
		assertTrue(texts(list).startsWith("Radio " + station + "\nMain stream|Radio " + station
				+ " (backup)\nBackup stream|"));
	}

	@Test
	public void playsPausesAndStops() throws Exception {
		assertTrue(audio.isPlaying());
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		assertTrue(text(R.id.track_title).contains("Radio " + station));

		// Clicking the backup row starts playback through a service. The delivery here makes the
		// track switch happen before the checks.
		row(1).performClick();
		Host.deliverStartedServices(app);
		assertTrue(audio.isPlaying());
		assertEquals("Radio " + station + " (backup)", audio.getTrackTitle());

		View time = activity.findViewById(R.id.time_current);
		// While paused, the current time view toggles its visibility; playing and stopped leave it
		// steady.
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertTrue(blinks(time));

		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertFalse(blinks(time));

		click(R.id.stop);
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// Stopping resets the displayed position to 0:00.
		assertEquals("0:00", text(R.id.time_current));
		assertFalse(blinks(time));
	}

	@Test
	public void indicatorsTurnShuffleOffAgainAndCycleRepeat() {
		// A bare view with the indicator's id is enough, because the activity's onClick reacts to
		// the id alone. The second click sets the order back to SEQUENTIAL.
		View shuffle = new View(activity);
		shuffle.setId(R.id.indicator_shuffle);
		((View.OnClickListener) activity).onClick(shuffle);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio.getPlaylist().order);
		((View.OnClickListener) activity).onClick(shuffle);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio.getPlaylist().order);

		View repeat = new View(activity);
		repeat.setId(R.id.indicator_repeat);
		// Each click moves to the next mode in this order, so three clicks end on OFF.
		for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
			((View.OnClickListener) activity).onClick(repeat);
			assertEquals(mode, audio.getPlaylist().repeatMode);
		}
	}

	@Test
	public void reopeningTheStationKeepsItsPlayingTrack() throws Exception {
		row(1).performClick();
		Host.deliverStartedServices(app);
		// A second instance of the same activity is built while the backup plays, and playback
		// must stay on the backup.
		Robolectric.buildActivity(activity.getClass()).setup();
		Host.deliverStartedServices(app);
		assertTrue(audio.isPlaying());
		assertEquals("Radio " + station + " (backup)", audio.getTrackTitle());
	}

	@Test
	public void sharesThePlayingTrackAndAChosenRow() {
		// The toolbar share sends the playing main track, while the context share of row 1 sends
		// the backup row.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertTrue(sharedText().startsWith("Listening to Radio " + station));

		activity.onContextItemSelected(contextItem(1, "Share"));
		assertTrue(sharedText().startsWith("Listening to Radio " + station + " (backup)"));
	}

	@Test
	public void showsTrackInfoWithShoutcastStatus() throws Exception {
		// Served under the main stream's path. The fields give 12 current listeners, online, 40
		// peak, 100 max, 30 unique and 128 kbps, then the song, which the dialog adds to the title
		// after a blank line.
		Host.serve("/radio" + station + "/main/7.html", "text/html",
				"<html><body>12,1,40,100,30,128,Artist - Song</body></html>");
		AlertDialog dialog = trackInfo(0);
		assertEquals("Radio " + station + "\n\nArtist - Song", dialogText(dialog, R.id.title_text));
		assertEquals("Main stream", dialogText(dialog, R.id.description_text));
		String status = dialogText(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains("Status: online") && status.contains("Current listeners: 12 (30 unique)")
				&& status.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void showsTrackInfoWithoutShoutcastServer() throws Exception {
		// The backup row's dialog still shows its title and description, but the shoutcast section
		// is GONE.
		AlertDialog dialog = trackInfo(1);
		assertEquals("Radio " + station + " (backup)", dialogText(dialog, R.id.title_text));
		assertEquals("Backup stream", dialogText(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void upGoesToTheFirstStation() {
		// Only the first station, 189194, lacks the up arrow. Up from any other station starts
		// Radio189194, and every station finishes.
		boolean parent = station.equals("189194");
		assertEquals(!parent, (activity.getActionBar().getDisplayOptions()
				& android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		if (!parent) {
			assertEquals(Radio189194.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(activity.isFinishing());
	}

	private AlertDialog trackInfo(int position) throws Exception {
		activity.onContextItemSelected(contextItem(position, "Track info"));
		// Track info arrives after background work, so the looper runs until the dialog shows; the
		// assertion fails if it never does.
		assertTrue(Host.idleUntil(() -> infoDialog() != null));
		return infoDialog();
	}

	/** The track info dialog (not the progress dialog before it), once it shows. */
	static AlertDialog infoDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded explicitly.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? (AlertDialog) dialog : null;
	}

	private MenuItem contextItem(int position, String title) {
		return contextItem(activity, row(position), title);
	}

	/** The item of a row's own context menu with the given title. */
	static MenuItem contextItem(Activity activity, View row, String title) {
		// View.createContextMenu fills a fresh menu without a long press, so only this row's items
		// appear.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no context item " + title);
	}

	private String sharedText() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private View row(int position) {
		ViewGroup list = activity.findViewById(R.id.recycler);
		// Position 0 selects the main row; any other position selects the backup row.
		View row = find(list, "Radio " + station + (position == 0 ? "" : " (backup)"));
		assertNotNull(row);
		return row;
	}

	/** The row (a view holding title_text) whose title is the given one. */
	static View find(View view, String title) {
		if (view instanceof ViewGroup) {
			TextView titleView = view.findViewById(R.id.title_text);
			// The parent check matches only the view that directly holds title_text, not an outer
			// container that holds it deeper down.
			if (titleView != null && titleView.getParent() == view && titleView.getText().toString().equals(title)) {
				return view;
			}
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts of each row, as "title\ndescription". */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			TextView title = view.findViewById(R.id.title_text);
			TextView description = view.findViewById(R.id.description_text);
			if (title != null && title.getParent() == view) {
				// A hidden description adds nothing, giving "title\n|".
				sb.append(title.getText()).append('\n')
						.append(description.getVisibility() == View.VISIBLE ? description.getText() : "").append('|');
			} else {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					sb.append(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Delivers services started by the click, so the player has acted before the caller checks it.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		Host.deliverStartedServices(app);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String dialogText(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returns null for a hidden view, so callers can tell hidden apart from empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Whether the view changes its visibility within two seconds. */
	private static boolean blinks(View view) {
		int before = view.getVisibility();
		// Four half-second steps of the main looper cover two seconds, and the loop returns as
		// soon as the visibility differs from the start.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (view.getVisibility() != before) {
				return true;
			}
		}
		return false;
	}
}
