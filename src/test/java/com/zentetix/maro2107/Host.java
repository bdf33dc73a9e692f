package com.zentetix.maro2107;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric: what a phone does for the app and Robolectric does not
 * (bound and started services, media, a network with the stations' servers on it).
 */
final class Host {

	/** Requests seen by the local server, per URL path. */
	static final Map<String, Integer> requests = new ConcurrentHashMap<>();

	private static final Map<String, String[]> pages = new ConcurrentHashMap<>();

	private static HttpServer server;

	private static ProxySelector previousSelector;

	private static AudioService audio;

	private Host() {
	}

	/** Starts the local HTTP server and routes every http:// URL to it through a ProxySelector. */
	static void startHttp() throws IOException {
		requests.clear();
		pages.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.merge(path, 1, Integer::sum);
			String[] page = pages.get(path);
			Path file = Paths.get("stubs/stations" + path);
			boolean found = page != null || Files.isRegularFile(file);
			byte[] body = page != null ? page[1].getBytes(StandardCharsets.UTF_8)
					: found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
		previousSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return proxy;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/**
	 * Serves body with the content type at the URL path. A path no test serves is read from the
	 * station server's stand-in files under stubs/stations/ (404 when there is none).
	 */
	static void serve(String path, String contentType, String body) {
		pages.put(path, new String[] { contentType, body });
	}

	static void stopHttp() {
		if (server != null) {
			ProxySelector.setDefault(previousSelector);
			server.stop(0);
			server = null;
		}
	}

	/** Gives every MediaPlayer data source a minute of media, prepared at once. */
	static void mediaInfo() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Creates the real AudioService and hands its binder to every bindService for it. */
	static AudioService bindAudioService(Application app) {
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(null));
		return audio;
	}

	/** Hands every started service intent to its service, idling the main looper after each. */
	static void deliverStartedServices(Application app) throws Exception {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class && audio != null) {
				audio.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(type)) {
				Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} else {
				Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			}
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background tasks post their results there). */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}
}
