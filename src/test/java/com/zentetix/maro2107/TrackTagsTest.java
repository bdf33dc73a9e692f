/*
 * Checks, under Robolectric, that a station's track plays and that its Track info dialog shows the
 * artist, album and year registered for it with the shadow MediaMetadataRetriever. Each test first
 * calls tag to register fake metadata for the track's data source. It then builds a station
 * activity, finds the station's row in the recycler list and passes the row to assertTags. That
 * helper opens the dialog through the row's Track info context item and compares the dialog's
 * three text fields. Only the asset test clicks the row and checks that the audio service is
 * playing.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The stations' asset and file tracks: they play, and their track info shows their tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {

	@Test
	public void assetTrackPlaysAndShowsItsTags() throws Exception {
		// Maps every file descriptor the retriever is given to the key "asset", so the asset
		// track, which is opened by descriptor, finds the metadata registered on the next line.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		tag(DataSource.toDataSource("asset"));
		Application app = RuntimeEnvironment.getApplication();
		AudioService audio = Host.bindAudioService(app);
		Activity activity = Robolectric.buildActivity(Radio189195.class).setup().get();
		Host.deliverStartedServices(app);
		View row = StationTest.find(activity.findViewById(R.id.recycler), "Station ID");
		row.performClick();
		Host.deliverStartedServices(app);
		// Both must hold: playback started from the clicked station, and the service's current
		// item is the asset track.
		assertTrue(audio.isPlaying() && audio.getCurrentItem().isAsset());
		assertTags(activity, row);
	}

	@Test
	public void fileTrackShowsItsTags() throws Exception {
		tag(DataSource.toDataSource("http://stream.example.org:8000/radio189196/show.mp3"));
		Host.bindAudioService(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Radio189196.class).setup().get();
		assertTags(activity, StationTest.find(activity.findViewById(R.id.recycler), "Radio 189196 show"));
	}

	private static void tag(DataSource source) {
		Host.mediaInfo();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private static void assertTags(Activity activity, View row) throws Exception {
		activity.onContextItemSelected(StationTest.contextItem(activity, row, "Track info"));
		assertTrue(Host.idleUntil(() -> StationTest.infoDialog() != null));
		AlertDialog dialog = StationTest.infoDialog();
		assertEquals("Artist", StationTest.dialogText(dialog, R.id.artist_text));
		assertEquals("Album", StationTest.dialogText(dialog, R.id.album_text));
		assertEquals("1999", StationTest.dialogText(dialog, R.id.year_text));
	}
}
