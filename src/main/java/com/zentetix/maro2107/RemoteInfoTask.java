/*
 * Reads track tags off the UI thread with MediaMetadataRetriever and hands the result, or null, to
 * a TrackInfoListener on the UI thread.
 */
package com.zentetix.maro2107;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file URL or path; delivers null when it cannot be read.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

	/**
	 * Receives exactly one callback per run, from onPostExecute.
	 */
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first argument is used. Calling execute with no arguments throws here, outside
		// the try.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// A bad source, such as a null uri or an unreadable path, ends here and the listener
			// receives null.
			return null;
		} finally {
			// The retriever is always released, including after a failure. An IOException from
			// release is ignored, so the result stands.
			try { retriever.release(); } catch (IOException e) {}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Runs on the UI thread, so the listener may update views directly.
		listener.onTrackInfo(info);
	}
}
