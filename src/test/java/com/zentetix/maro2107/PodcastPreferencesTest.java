/*
 * Drives the podcast preferences screen: the toolbar title and up icon, the default play mode row,
 * choosing a mode in its dialog, the stored value and getPlayMode, and finishing when up is
 * pressed.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void choosingThePlayModeStoresItAndUpFinishes() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		assertEquals("Preferences", toolbar.getTitle().toString());
		assertNotNull(toolbar.getNavigationIcon());

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListView list = (ListView) fragment.getView();
		// Row 0 is the default play mode preference: text1 holds its title and text2 its summary,
		// which is Stream before any choice.
		assertEquals("Default play mode", text(list, android.R.id.text1));
		assertEquals("Stream", text(list, android.R.id.text2));

		// Blank the summary: only the fragment's change listener can bring it back.
		fragment.findPreference("DEFAULT_PLAY_MODE").setSummary("");

		// Clicking row 0 opens the chooser, and its first entry is Stream.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stream", dialog.getListView().getAdapter().getItem(0).toString());
		shadowOf(dialog).clickOnItem(0);
		// Idles the looper so the preference change listener runs before the stored value and the
		// summary are read.
		Host.idle();
		assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("DEFAULT_PLAY_MODE", null));
		assertEquals("Stream", text(list, android.R.id.text2));
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Builds a fresh row view on each call, so the text reflects the preference's current title
	 * and summary.
	 */
	private static String text(ListView list, int id) {
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
