/*
 * Tests the background info tasks. ItemInfoTask parses a SHOUTCAST status page served by the local
 * HTTP host, and AssetInfoTask and RemoteInfoTask read tags through Robolectric's
 * MediaMetadataRetriever shadow. Calls records each callback in order, and await waits for the
 * task, runs the main looper and checks that every callback came on the main thread. Each test
 * goes through await, so each one also checks where results are delivered.
 */
package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** Records every callback, with whether it ran on the main thread. */
	static final class Calls implements ItemInfoTask.TrackInfoCallback, TrackInfoListener {
		final List<Object> got = new ArrayList<>();
		/**
		 * Starts true and is ANDed with every call, so a single callback off the main thread
		 * leaves it false.
		 */
		boolean onMain = true;

		private void add(Object o) {
			onMain &= Looper.myLooper() == Looper.getMainLooper();
			got.add(o);
		}

		@Override public void onShoutcastInfo(ShoutcastInfo info) { add(info); }
		@Override public void onError(String url, int code) { add(url + " " + code); }
		@Override public void onTrackInfo(TrackInfo info) { add(info); }
	}

	/** Waits for the task's background work, then runs its onPostExecute on the main looper. */
	private static List<Object> await(Calls calls, AsyncTask<?, ?, ?> task) throws Exception {
		// get waits only for the background work. Without the idle that follows, got could still
		// be empty.
		task.get();
		Host.idle();
		assertTrue(calls.onMain);
		return calls.got;
	}

	@After
	public void tearDown() {
		Host.stopHttp();
	}

	@Test
	public void itemInfoTaskParsesTheStatusPage() throws Exception {
		Host.startHttp();
		// The song keeps its comma, because everything after the sixth field stays as one title.
		Host.serve("/radio189194/main/7.html", "text/html", "<html><body>12,1,40,100,30,128,Artist - Song, with comma</body></html>");
		Calls calls = new Calls();
		List<Object> got = await(calls, new ItemInfoTask(calls).execute("http://stream.example.org:8000/radio189194/main"));
		assertEquals(1, got.size());
		ShoutcastInfo info = (ShoutcastInfo) got.get(0);
		// The assertion reads the fields in this order: current listeners, online flag, peak, max,
		// unique listeners, bitrate, song.
		assertEquals("12 1 40 100 30 128 Artist - Song, with comma", info.currentListeners + " " + info.online + " "
				+ info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " "
				+ info.getSongTitle());
	}

	@Test
	public void itemInfoTaskReportsErrorsThenEmpty() throws Exception {
		Host.startHttp();
		Host.serve("/radio189194/bad/7.html", "text/html", "<html><BODY>Not a SHOUTCAST status</BODY></html>");
		// Each case pairs a URL with the code onError must receive for it. Every error is followed
		// by the same ShoutcastInfo.empty() instance.
		String[][] cases = {
				{"http://stream.example.org:8000/radio189194/bad/", "-1"},
				{"not a url", "-3"},
				{"http://stream.example.org:8000/radio189194/none", "-2"}};
		for (String[] c : cases) {
			Calls calls = new Calls();
			List<Object> got = await(calls, new ItemInfoTask(calls).execute(c[0]));
			assertEquals(c[0] + " " + c[1], got.get(0));
			assertSame(ShoutcastInfo.empty(), got.get(1));
		}
	}

	@Test
	public void assetInfoTaskReadsTagsOrNull() throws Exception {
		// Every opened asset descriptor maps to the key "asset", so the tags registered for that
		// key apply to the opened wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		String path = "Radio189195/radio_playlist_673157_657151_189195/station_id.wav";
		Calls calls = new Calls();
		TrackInfo info = (TrackInfo) await(calls, new AssetInfoTask(calls).execute(openFd(path))).get(0);
		assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);

		// Once an exception is registered for the same source, the task reports null instead of
		// throwing.
		ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException());
		calls = new Calls();
		assertNull(await(calls, new AssetInfoTask(calls).execute(openFd(path))).get(0));
	}

	@Test
	public void remoteInfoTaskReadsTagsOrNull() throws Exception {
		String url = "http://stream.example.org/files/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		Calls calls = new Calls();
		TrackInfo info = (TrackInfo) await(calls, new RemoteInfoTask(calls).execute(url)).get(0);
		// No year was registered, so year is an empty string, hence the trailing space; null would
		// print as "null".
		assertEquals("Artist Album ", info.artist + " " + info.album + " " + info.year);

		// A plain path fails the same way, and the retriever exception yields a null TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"), new IllegalArgumentException());
		calls = new Calls();
		assertNull(await(calls, new RemoteInfoTask(calls).execute("/sdcard/missing.mp3")).get(0));
	}

	private static AssetFileDescriptor openFd(String path) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().openFd(path);
	}
}
