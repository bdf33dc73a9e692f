package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache map from a private file, then broadcasts LOADED or ERROR.
 * A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");
		Intent done = new Intent("com.zentetix.maro2107.AudioCacheLoader.broadcast.LOADED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.zentetix.maro2107.extra.FILENAME", fileName);

		try (InputStream in = openFileInput(fileName)) {
			done.putExtra("com.zentetix.maro2107.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
		} catch (FileNotFoundException e) {
			done.putExtra("com.zentetix.maro2107.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException | IllegalArgumentException e) {
			done.setAction("com.zentetix.maro2107.AudioCacheLoader.broadcast.ERROR");
		}

		sendBroadcast(done);
	}
}
