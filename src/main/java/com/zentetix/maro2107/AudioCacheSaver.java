/*
 * Serialises a parcelled cache map with AudioCacheMap.writeTo on the IntentService worker thread,
 * one request at a time.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an audio cache map to a private file, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheMap cache = intent.getParcelableExtra("com.zentetix.maro2107.extra.AUDIO_CACHE");
		String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");
		// The result stays ERROR unless writeTo returns normally; a missing map, a null or empty
		// file name, or an IOException all leave it ERROR.
		String result = "ERROR";

		if (cache != null && fileName != null && fileName.length() > 0) {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				// Broadcast as ERROR
			}
		}

		// The action ends in SAVED or ERROR, and the file name, possibly null, is echoed so
		// receivers can tell which save finished.
		Intent done = new Intent("com.zentetix.maro2107.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.zentetix.maro2107.extra.FILENAME", fileName);
		sendBroadcast(done);
	}
}
