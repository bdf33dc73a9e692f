/*
 * Handles requests in order on the IntentService worker thread, writing each body to a ".part"
 * file beside the target and renaming it only once the whole body is copied, so a partial body
 * only ever sits in the .part file. Cancellation crosses threads through cancelUri:
 * onStartCommand, on the main thread, records the URI at once, fetch polls it between reads, and
 * the CANCEL intent, queued behind earlier downloads, later clears the mark.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.zentetix.maro2107.FileDownloader.action.CANCEL";

	private static final String BROADCAST = "com.zentetix.maro2107.FileDownloader.broadcast.";

	private static final String EXTRA = "com.zentetix.maro2107.extra.";

	/** URI whose download is to stop, set from the main thread until its cancel request is handled. */
	private volatile String cancelUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded before the intent joins the queue, so a download that is already running sees
		// the mark without waiting for its turn.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelUri = intent.getStringExtra(EXTRA + "FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Clears the mark only if no newer cancel replaced it; by now, every download of that
			// URI queued before the cancel has already run and seen the mark.
			if (intent.getStringExtra(EXTRA + "FROM_URI").equals(cancelUri)) {
				cancelUri = null;
			}
			return;
		}

		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");

		// Sent before the file check, so it goes out even when an existing file makes fetching
		// unnecessary.
		Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra(EXTRA + "FROM_URI", fromUri);
		downloading.putExtra(EXTRA + "TO_PATH", toPath);
		sendBroadcast(downloading);

		File file = new File(toPath);
		File part = new File(toPath + ".part");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "FROM_URI", fromUri);

		try {
			// Without OVERWRITE an existing target is kept and reported DOWNLOADED without
			// fetching; AUTOPLAY is echoed either way.
			if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists()) {
				if (!fetch(intent, fromUri, part)) {
					// A cancelled download drops its .part file and reports CANCELLED without
					// TO_PATH.
					part.delete();
					result.setAction(BROADCAST + "CANCELLED");
					sendBroadcast(result);
					return;
				}
				// renameTo returns false rather than throwing; the IOException sends this case to
				// the ERROR branch, which also removes the .part file.
				if (!part.renameTo(file)) {
					throw new IOException("Unable to rename " + part);
				}
			}
			result.setAction(BROADCAST + "DOWNLOADED");
			result.putExtra(EXTRA + "TO_PATH", toPath);
			result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		} catch (IOException e) {
			part.delete();
			result.setAction(BROADCAST + "ERROR");
			// String.valueOf turns a null message into the text "null", so the extra is always a
			// string.
			result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		sendBroadcast(result);
	}

	/** Copies the body of fromUri to part; false when the download was cancelled. */
	private boolean fetch(Intent intent, String fromUri, File part) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			// Only 2xx counts; a 404, for example, becomes IOException "HTTP 404".
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code);
			}

			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptables != null) {
				// Parameters after the first ';' are dropped, so "audio/mpeg; charset=x" is
				// compared as "audio/mpeg", ignoring case.
				String mimeType = type.split(";", 2)[0].trim();
				for (String unacceptable : unacceptables) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType);
					}
				}
			}

			// Checked before anything is written, so a cancel that arrives while connecting leaves
			// no .part file.
			if (fromUri.equals(cancelUri)) {
				return false;
			}

			// The mkdirs result is not checked; if the directory is missing, FileOutputStream
			// throws an IOException.
			part.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					// Polled after each read, so a cancel takes effect within one 8 KB buffer or
					// one blocking read.
					if (fromUri.equals(cancelUri)) {
						return false;
					}
					out.write(buffer, 0, n);
				}
			}
			return true;
		} finally {
			// Runs on every exit: success, cancel or exception.
			connection.disconnect();
		}
	}
}
