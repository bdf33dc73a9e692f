/*
 * Runs file deletion off the UI thread and passes the outcome to a callback on the UI thread.
 */
package com.zentetix.maro2107;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether they are all gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that was already missing counts as success; only a file still present after a
			// failed delete makes the result false, and no paths at all give true.
			if (!file.delete() && file.exists()) {
				ok = false;
			}
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		callback.onComplete(ok);
	}
}
