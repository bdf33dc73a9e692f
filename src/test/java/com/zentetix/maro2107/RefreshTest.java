/*
 * Runs once per expandable station. On opening, the station fetches its served playlist file while
 * the refresh spinner shows. A refresh click then fetches a second body and replaces the expanded
 * rows. Finally the activity is destroyed and reopened, and the saved list must come back with a
 * PLAYLIST_LOADED broadcast and no new fetch. watchFetches installs a proxy selector that records
 * the spinner at the moment each request for the path is made.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The refresh job of the two stations whose track list holds a PLAYLIST entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RefreshTest {

	/**
	 * Each row holds: station, served path, content type, first body, row titles expected after
	 * it, second body, and titles expected after the refresh. For 189204 every m3u entry is
	 * untitled, so each one takes the source title "Radio 189204 streams".
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations() {
		return Arrays.asList(new Object[][] {
				{ "189203", "/radio189203/listen.pls", "audio/x-scpls",
						"[playlist]\nFile1=http://stream.example.org:8000/radio189203/a\nTitle1=Extra A\n"
								+ "File2=http://stream.example.org:8000/radio189203/b\nTitle2=Extra B\nNumberOfEntries=2\n",
						"Extra A|Extra B|", "[playlist]\nFile1=http://stream.example.org:8000/radio189203/c\nTitle1=Extra C\n",
						"Extra C|" },
				{ "189204", "/radio189204/listen.m3u", "audio/x-mpegurl",
						"#EXTM3U\nhttp://stream.example.org:8000/radio189204/a\nhttp://stream.example.org:8000/radio189204/b\n",
						"Radio 189204 streams|Radio 189204 streams|", "http://stream.example.org:8000/radio189204/c\n",
						"Radio 189204 streams|" } });
	}

	private final String station;
	private final String path;
	private final String type;
	private final String[] bodies;
	private final String[] streams;

	private Activity activity;

	/**
	 * Stays null until the path is requested; then it records whether the refresh item had an
	 * action view (the spinner) at that moment.
	 */
	private Boolean spinnerWhileFetching;

	public RefreshTest(String station, String path, String type, String body, String streams, String body2,
			String streams2) {
		this.station = station;
		this.path = path;
		this.type = type;
		// Index 0 is served before the first open, index 1 before the refresh.
		this.bodies = new String[] { body, body2 };
		this.streams = new String[] { streams, streams2 };
	}

	@After
	public void close() {
		Host.stopHttp();
	}

	@Test
	public void expandsWithSpinnerRefreshesAndReloadsTheSavedList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.mediaInfo();
		Host.startHttp();
		Host.serve(path, type, bodies[0]);
		watchFetches();
		Host.bindAudioService(app);

		ActivityController<? extends Activity> first = open(app);
		assertEquals(Boolean.TRUE, spinnerWhileFetching);
		assertNull(refreshItem().getActionView());
		// Rows are the two fixed entries followed by the streams. For 189203 that is "Radio
		// 189203|Radio 189203 (backup)|Extra A|Extra B|".
		assertEquals(base() + streams[0], rows());

		Host.serve(path, type, bodies[1]);
		// Cleared so that the next check proves the refresh made its own fetch with the spinner
		// up.
		spinnerWhileFetching = null;
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The spinner shows as soon as the menu is clicked, before the started services are
		// delivered.
		assertNotNull(refreshItem().getActionView());
		Host.deliverStartedServices(app);
		assertEquals(Boolean.TRUE, spinnerWhileFetching);
		assertNull(refreshItem().getActionView());
		assertEquals(base() + streams[1], rows());
		// Two fetches in total: one on open and one on refresh.
		assertEquals(2, (int) Host.requests.get(path));

		// Delivers services started during teardown, then clears broadcasts so only those sent by
		// the reopen are checked.
		first.pause().stop().destroy();
		Host.deliverStartedServices(app);
		shadowOf(app).clearBroadcastIntents();
		open(app);
		// The count is still two, because reopening reloads the saved list without fetching the
		// path.
		assertEquals(2, (int) Host.requests.get(path));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).anyMatch(
				("com.zentetix.maro2107.Radio" + station + ".PlaylistManager.broadcast.PLAYLIST_LOADED")::equals));
		assertNull(refreshItem().getActionView());
		assertEquals(base() + streams[1], rows());
	}

	/**
	 * The activity class is named from the station number, for example Radio189203. Started
	 * services are delivered before returning so the initial load has run.
	 */
	private ActivityController<? extends Activity> open(Application app) throws Exception {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName("com.zentetix.maro2107.Radio" + station).asSubclass(Activity.class)).setup();
		activity = controller.get();
		Host.deliverStartedServices(app);
		return controller;
	}

	/** Notes whether the refresh spinner shows when the playlist file is requested. */
	private void watchFetches() {
		// Every selection is delegated to the previous default selector, so connections behave as
		// before. The spinner is read inside select, which runs when a connection to the URI is
		// made.
		final ProxySelector host = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.getPath().equals(path)) {
					spinnerWhileFetching = refreshItem().getActionView() != null;
				}
				return host.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	private MenuItem refreshItem() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	private String base() {
		return "Radio " + station + "|Radio " + station + " (backup)|";
	}

	/** The titles of the list's rows. */
	private String rows() {
		return titles(activity.findViewById(R.id.recycler));
	}

	/**
	 * A depth-first walk in child order, so the titles appear in list order, each followed by "|".
	 */
	private static String titles(View view) {
		if (view instanceof TextView && view.getId() == R.id.title_text) {
			return ((TextView) view).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(titles(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
