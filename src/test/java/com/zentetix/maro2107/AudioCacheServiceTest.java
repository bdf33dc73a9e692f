package com.zentetix.maro2107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String URL = "http://stream.example.org:8000/radio189196/show.mp3";

	private static final String BROADCAST = "com.zentetix.maro2107.AudioCache.broadcast.";

	private static final String EXTRA = "com.zentetix.maro2107.extra.";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Marks external storage as mounted before any service is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		Host.startHttp();
		// The proxy sends stream.example.org:8000 to the local server, which answers this path
		// with "MP3 DATA" as audio/mpeg.
		Host.serve("/radio189196/show.mp3", "audio/mpeg", "MP3 DATA");
	}

	@After
	public void tearDown() {
		// Stops the server and puts back the previous ProxySelector.
		Host.stopHttp();
	}

	private static AudioCacheService create() {
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/** Sends one action to the service, runs the helper services it starts and returns what it broadcast. */
	private List<Intent> send(AudioCacheService service, String action, String extra, String value) throws Exception {
		// Clears earlier broadcasts so the result holds only what this action caused.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action." + action);
		intent.putExtra(EXTRA + extra, value);
		// onStartCommand is called directly; services it starts in turn are queued and run by
		// deliverStartedServices below.
		service.onStartCommand(intent, 0, 1);
		Host.deliverStartedServices(app);
		return broadcasts();
	}

	/** The service's own broadcasts, without the STATUS_CHANGE ones. */
	private List<Intent> broadcasts() {
		List<Intent> sent = new ArrayList<>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			// STATUS_CHANGE broadcasts are left out because the assertions compare exact sequences
			// of the other actions.
			if (broadcast.getAction().startsWith(BROADCAST) && !broadcast.getAction().endsWith("STATUS_CHANGE")) {
				sent.add(broadcast);
			}
		}
		return sent;
	}

	private static String actions(List<Intent> broadcasts) {
		StringBuilder names = new StringBuilder();
		for (Intent broadcast : broadcasts) {
			// Keeps only the part after BROADCAST, e.g. "...broadcast.DOWNLOADED" becomes
			// "DOWNLOADED".
			names.append(broadcast.getAction().substring(BROADCAST.length())).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void downloadsIntoTheCacheThenDeletes() throws Exception {
		AudioCacheService service = create();
		// The binder's weak reference is expected to point back at this very service.
		assertSame(service, ((ServiceBinder<?>) service.onBind(null)).service.get());

		List<Intent> sent = send(service, "DOWNLOAD", "FROM_URI", URL);
		assertEquals("DOWNLOADING DOWNLOADED", actions(sent));
		String path = sent.get(1).getStringExtra(EXTRA + "TO_PATH");
		assertEquals(URL, sent.get(1).getStringExtra(EXTRA + "FROM_URI"));
		// The cached file is named after the URL's last path segment and placed inside the cache
		// directory.
		assertEquals(new File(service.getCacheDirectory(), "show.mp3").getPath(), path);
		assertEquals("MP3 DATA", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		assertTrue(service.hasFile(URL));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(URL));

		assertEquals("ALREADY_IN_CACHE", actions(send(service, "DOWNLOAD", "FROM_URI", URL)));
		// The repeated request is answered from the cache, so the server still counts one hit for
		// the path.
		assertEquals(Integer.valueOf(1), Host.requests.get("/radio189196/show.mp3"));

		send(service, "DELETE", "FROM_URI", URL);
		// Deletion completes asynchronously, so the test idles until hasFile turns false, trying
		// up to 500 times with 10 ms pauses.
		assertTrue(Host.idleUntil(() -> !service.hasFile(URL)));
		// broadcasts() is read again without clearing, because send() returned before the deletion
		// had finished.
		assertEquals("DELETED", actions(broadcasts()));
		assertFalse(new File(path).exists());
	}

	@Test
	public void savesAndLoadsTheCacheFile() throws Exception {
		AudioCacheService service = create();
		// The path is given as a bare name; after loading, the fresh instance is expected to
		// resolve it inside its cache directory.
		service.setPath(URL, "show.mp3");
		service.setComplete(URL, true);
		assertEquals("SAVED", actions(send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat")));

		AudioCacheService fresh = create();
		// A second instance loads the file written by the first.
		assertEquals("LOADED", actions(send(fresh, "LOAD_CACHE", "FILENAME", "test_cache.dat")));
		assertTrue(fresh.hasFile(URL));
		assertEquals(new File(fresh.getCacheDirectory(), "show.mp3").getPath(), fresh.getPath(URL));

		// A cache file that does not exist yet loads as an empty map
		assertEquals("LOADED", actions(send(fresh, "LOAD_CACHE", "FILENAME", "missing.dat")));
		// The test expects a load from a missing file to replace the map, dropping the entry
		// loaded before.
		assertFalse(fresh.containsItem(URL));
	}

	@Test
	public void refusesAnHtmlAnswer() throws Exception {
		String page = "http://stream.example.org:8000/radio189196/page.mp3";
		// Served as text/html, the body is expected to be refused even though the URL ends in
		// .mp3.
		Host.serve("/radio189196/page.mp3", "text/html; charset=utf-8", "<html></html>");
		AudioCacheService service = create();

		assertEquals("DOWNLOADING ERROR", actions(send(service, "DOWNLOAD", "FROM_URI", page)));
		assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
		assertFalse(service.hasFile(page));
		assertFalse(new File(service.getPath(page)).exists());
		// Neither the target file nor its .part file may remain after the refusal.
		assertFalse(new File(service.getPath(page) + ".part").exists());
	}

	@Test
	public void aDownloadCancelledWhileQueuedIsNotDownloaded() throws Exception {
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// IntentService keeps its worker looper in this private field; pausing it lets intents
		// queue up without running.
		Field field = IntentService.class.getDeclaredField("mServiceLooper");
		field.setAccessible(true);
		Looper worker = (Looper) field.get(downloader);
		File file = new File(app.getCacheDir(), "queued.mp3");
		Intent download = new Intent(app, FileDownloader.class);
		download.putExtra(EXTRA + "FROM_URI", URL);
		download.putExtra(EXTRA + "TO_PATH", file.getPath());
		Intent cancel = new Intent("com.zentetix.maro2107.FileDownloader.action.CANCEL");
		cancel.putExtra(EXTRA + "FROM_URI", URL);

		// The worker is busy: the download waits in its queue when the cancel comes
		shadowOf(worker).pause();
		downloader.onStartCommand(download, 0, 1);
		// The cancel names the same source URL as the queued download.
		downloader.onStartCommand(cancel, 0, 2);
		shadowOf(worker).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.zentetix.maro2107.FileDownloader.broadcast.CANCELLED", sent.get(sent.size() - 1).getAction());
		// The cancelled download never wrote its file.
		assertFalse(file.exists());

		// The cancel is spent: the same file asked for again downloads
		downloader.onStartCommand(download, 0, 3);
		shadowOf(worker).idle();
		// The same intent now runs through to DOWNLOADED, so the cancel only affected the download
		// that was waiting when it arrived.
		assertEquals("com.zentetix.maro2107.FileDownloader.broadcast.DOWNLOADED", sent.get(sent.size() - 1).getAction());
		assertTrue(file.exists());
	}
}
