package com.zentetix.maro2107;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (7.html) of a live stream's SHOUTCAST v1 server.
 */
final class ItemInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {

	/**
	 * Gets the result on the UI thread: onError(uri, code) and then ShoutcastInfo.empty() on failure,
	 * with code -1 (page not parsable), -2 (fetch failed) or -3 (not a URL).
	 */
	interface TrackInfoCallback {

		void onShoutcastInfo(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final int TIMEOUT = 15000;

	private static final int MAX_CHARS = 8192;

	private final TrackInfoCallback callback;

	private String uri;

	private int code;

	ItemInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris) {
		uri = uris[0];
		String base = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		code = -1;
		try {
			String body = fetchBody(new URL(base + "/7.html"));
			String[] fields = body != null ? body.split(",", 7) : null;
			if (fields != null && fields.length == 7) {
				return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		} catch (NumberFormatException e) {
			// not a status line: code stays -1
		} catch (MalformedURLException e) {
			code = -3;
		} catch (IOException e) {
			code = -2;
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			callback.onError(uri, code);
			info = ShoutcastInfo.empty();
		}
		callback.onShoutcastInfo(info);
	}

	/**
	 * Returns the text between body tags, or null if the first 8 KB hold none.
	 */
	private static String fetchBody(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// SHOUTCAST v1 serves its HTML pages only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while (page.length() < MAX_CHARS && (n = in.read(buffer)) != -1) {
				page.append(buffer, 0, n);
				Matcher body = BODY.matcher(page);
				if (body.find()) {
					return body.group(1);
				}
			}
			return null;
		} finally {
			connection.disconnect();
		}
	}
}
