/*
 * Handles one request per intent on the IntentService worker thread. It copies a non-live
 * AudioItem's audio into the shared audio store as a ringtone, notification or alarm entry,
 * reading from the app's assets or from the item's URL. It then sets that entry as the device
 * default for the requested RingtoneManager type and broadcasts NAME + "RINGTONE_SET" or NAME +
 * "ERROR". From Android Q the entry is created through MediaStore with a relative path; on older
 * versions the file is written into the public directory first and then registered by its path. An
 * IOException or RuntimeException anywhere on the way ends as the ERROR broadcast rather than
 * escaping.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the shared audio store and makes it the default ringtone,
 * notification or alarm sound, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix shared by the extra keys read here and the broadcast actions sent, e.g. NAME +
	 * "RINGTONE_SET".
	 */
	private static final String NAME = "com.zentetix.maro2107.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
		String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
		// A missing type reads as 0, which matches none of the cases in store(), so the request
		// ends as ERROR.
		int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", 0);
		String result = "ERROR";
		try {
			// A null item or a live item gives a null uri without any I/O, and so the ERROR
			// broadcast.
			Uri uri = item != null && !item.type.isLive() ? store(item, folder, type) : null;
			if (uri != null) {
				// Only reached with an inserted entry; a failure here is caught as well and
				// reported as ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			// reported as ERROR below
		}
		Intent i = new Intent();
		// The action starts as ERROR and becomes RINGTONE_SET only after the default was set.
		i.setAction(NAME + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

	/** Writes the item's bytes as a new audio entry for the type; null for an unknown type. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		String dir;
		String typeColumn;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			dir = Environment.DIRECTORY_RINGTONES;
			typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			dir = Environment.DIRECTORY_NOTIFICATIONS;
			typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			dir = Environment.DIRECTORY_ALARMS;
			typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			return null;
		}
		// The display name is the last segment of the item's URI, e.g. "a/b/tone.mp3" gives
		// "tone.mp3"; before Q it is also the file name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(typeColumn, true);

		// The folder is put in front of an asset path only when it is non-empty, e.g. folder
		// "sounds" and uri "tone.mp3" open "sounds/tone.mp3".
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					try {
						// copy() closes the output stream itself; if the copy fails, the
						// half-written row is deleted before the exception goes on to
						// onHandleIntent.
						copy(in, getContentResolver().openOutputStream(uri));
					} catch (IOException | RuntimeException e) {
						getContentResolver().delete(uri, null, null);
						throw e;
					}
				}
				// A null insert result is returned as it is, which the caller reports as ERROR.
				return uri;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
			file.getParentFile().mkdirs();
			// The file is written before the row is inserted, so the DATA column added next points
			// at bytes that already exist.
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		} finally {
			// The input is closed here on every path, since copy() closes only the output.
			in.close();
		}
	}

	/**
	 * Streams in 8 KB chunks until read returns -1, and closes out even when a read or write
	 * fails; in is left for the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
