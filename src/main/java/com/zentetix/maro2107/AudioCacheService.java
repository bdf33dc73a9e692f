/*
 * Runs as an Android service that holds an in-memory audio cache map, keyed by source URI, and
 * exposes it through AudioCacheManager by delegating each call to that map. Work arrives through
 * onStartCommand actions or direct calls from bound clients. Downloads, saves and loads are handed
 * to FileDownloader, AudioCacheSaver and AudioCacheLoader by intent. Their result broadcasts
 * return to three receivers registered in onCreate, which update item states or replace the map
 * and then re-broadcast AudioCache events. Switching files chains a save of the current map with a
 * load of the requested one. onDestroy unregisters the receivers, starts a final save and drops
 * the map, so the delegating methods then return defaults.
 */
package com.zentetix.maro2107;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheManager {
	
	/**
	 * Name of the file whose contents are in cache. It stays empty until a LOADED broadcast sets
	 * it. onDestroy saves under this name, and startSave ignores an empty name, so nothing is
	 * saved if no file was ever loaded.
	 */
	private String loadedFileName = "";

	/**
	 * File to load once the current save finishes. switchCache sets it, the saver receiver
	 * consumes it on any outcome, and loadCache clears it when it starts loading that same name.
	 */
	private String pendingFileName = "";

	/**
	 * Backing map for every AudioCacheManager method. A loader result replaces it wholesale, and
	 * onDestroy sets it to null, which is why each delegating method checks for null first.
	 */
	private AudioCacheManager cache = new AudioCacheMap();

	private final Handler handler = new Handler();

	/**
	 * Set when startSave hands off a save. Cleared when a matching saver result arrives or the
	 * saver receiver is torn down.
	 */
	private boolean saving;

	/**
	 * Set when loadCache hands off a load. Cleared when a matching loader result arrives or the
	 * loader receiver is torn down.
	 */
	private boolean loading;

	/**
	 * Name of the save in flight. It is null until onCreate sets it to "". startSave refuses a
	 * second save under the same name, and saver broadcasts for any other name are ignored.
	 */
	private String savingFileName;

	/**
	 * Name of the load in flight. It plays the same role for loadCache and the loader receiver as
	 * savingFileName does for saves.
	 */
	private String loadingFileName;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Optional external listener. cacheListener forwards each status change to it after
	 * broadcasting.
	 */
	private AudioCacheManager.Listener listener;

	public AudioCacheService() {

	}

	/**
	 * Turns FileDownloader broadcasts into item state changes plus AudioCache broadcasts. URIs
	 * absent from the current map are ignored, which includes downloads started before a load
	 * replaced the map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zentetix.maro2107.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.zentetix.maro2107.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if ("com.zentetix.maro2107.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					String toPath = intent.getStringExtra("com.zentetix.maro2107.extra.TO_PATH");

					// The item is marked complete before its state becomes DOWNLOADED. The
					// AUTOPLAY flag that the downloader echoes back is passed through unchanged.
					cache.setComplete(fromUri, true);
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

					broadcastDownloaded(fromUri, toPath,
							intent.getBooleanExtra("com.zentetix.maro2107.extra.AUTOPLAY", false));
				}
			} else if ("com.zentetix.maro2107.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			} else if ("com.zentetix.maro2107.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage = intent
							.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The message is passed in the file extra here
						Intent iStatus = new Intent();
						iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.ERROR");
						iStatus.addCategory(Intent.CATEGORY_DEFAULT);
						iStatus.putExtra("com.zentetix.maro2107.extra.FILE", errorMessage);
						sendBroadcast(iStatus);
					} else {
						broadcastError();
					}
				}
			}
		}

	}

	/**
	 * Finishes a save whatever its outcome. SAVED, CANCELLED and ERROR each clear the save state
	 * and start any pending load, so a cache switch continues even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zentetix.maro2107.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				// Only the save in flight counts. Calling equals on fileName keeps this safe while
				// savingFileName is still null.
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastSaved(fileName);

					saving = false;
					savingFileName = "";

					// Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat"
					// and saves "a.dat". The SAVED broadcast for "a.dat" then calls
					// loadCache("b.dat") here.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.zentetix.maro2107.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.zentetix.maro2107.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. Only a successful LOADED changes the map. Cancel and error
	 * just report and reset the load state, leaving the previous map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zentetix.maro2107.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {

					loadedFileName = fileName;
					// The parcelled map replaces the current one entirely, including any item
					// changes made since the save.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.zentetix.maro2107.extra.AUDIO_CACHE");
					// A pending request for the file just loaded is now satisfied, so it is
					// dropped.
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// The unparcelled map is a new object, so cacheListener must be attached
					// again. Without this, its status changes would never reach broadcastStatus or
					// the external listener.
					cache.setListener(cacheListener);

					broadcastLoaded(fileName);

					loading = false;
					loadingFileName = "";
				}

			} else if ("com.zentetix.maro2107.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			} else if ("com.zentetix.maro2107.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Sends the whole map as a parcelable extra to AudioCacheSaver and records the save. It does
	 * nothing for a null or empty name, a null cache, or a name already being saved. The cast
	 * requires cache to be an AudioCacheMap.
	 */
	private void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(savingFileName)) {

			Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
			saveCacheIntent
					.putExtra("com.zentetix.maro2107.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saveCacheIntent.putExtra("com.zentetix.maro2107.extra.FILENAME", filename);

			saving = true;
			savingFileName = filename;

			startService(saveCacheIntent);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a ServiceBinder wrapping this instance, so clients call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Ensures the service works on its own mutable map rather than the shared
		// AudioCacheMap.EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		cache.setListener(cacheListener);

		// === Downloader ===
		if (downloaderReceiver == null) {

			// Each receiver is created only when its field is null, so a repeated onCreate does
			// not register it twice.
			IntentFilter downloaderFilter = new IntentFilter(
					"com.zentetix.maro2107.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.zentetix.maro2107.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.zentetix.maro2107.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.zentetix.maro2107.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				this.registerReceiver(downloaderReceiver, downloaderFilter);
			}

		}

		// === Saver ===
		if (saverReceiver == null) {

			IntentFilter saveCacheFilter = new IntentFilter(
					"com.zentetix.maro2107.AudioCacheSaver.broadcast.SAVED");
			saveCacheFilter.addAction("com.zentetix.maro2107.AudioCacheSaver.broadcast.CANCELLED");
			saveCacheFilter.addAction("com.zentetix.maro2107.AudioCacheSaver.broadcast.ERROR");
			saveCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				this.registerReceiver(saverReceiver, saveCacheFilter);

				// Save state is reset only when the receiver is newly registered, so a save that
				// is already tracked is not forgotten.
				saving = false;
				savingFileName = "";

			}

		}

		// === Loader ===
		if (loaderReceiver == null) {
			IntentFilter loadCacheFilter = new IntentFilter(
					"com.zentetix.maro2107.AudioCacheLoader.broadcast.LOADED");
			loadCacheFilter.addAction("com.zentetix.maro2107.AudioCacheLoader.broadcast.CANCELLED");
			loadCacheFilter.addAction("com.zentetix.maro2107.AudioCacheLoader.broadcast.ERROR");
			loadCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				this.registerReceiver(loaderReceiver, loadCacheFilter);

				loading = false;
				loadingFileName = "";
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// All receivers are unregistered before the final save below, so this service does not
		// handle that save's result broadcast.
		if (downloaderReceiver != null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFileName = "";
		}

		// Must run before cache is nulled, because startSave does nothing when cache is null.
		startSave(loadedFileName);

		if (cache != null) {
			// Detaches the map so it can no longer call back into the destroyed service.
			cache.setListener(null);
		}

		cache = null;
	}

	/**
	 * Each map status change is broadcast first, then passed to the external listener if one is
	 * set.
	 */
	private Listener cacheListener = new Listener() {

		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			broadcastStatus(fromUri, status);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Dispatches on the intent action. Save and load fall back to the same default file name,
		// so a save and a later load without a name pair up.
		String action = intent.getAction();

		if (action.equals("com.zentetix.maro2107.AudioCache.action.START")) {
			// Nothing to do for this action
		} else if (action.equals("com.zentetix.maro2107.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.zentetix.maro2107_cache.dat";
			}
			startSave(fileName);
		} else if (action.equals("com.zentetix.maro2107.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.zentetix.maro2107.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.zentetix.maro2107_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.zentetix.maro2107.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action
		} else if (action.equals("com.zentetix.maro2107.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI"),
					intent.getBooleanExtra("com.zentetix.maro2107.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.zentetix.maro2107.extra.AUTOPLAY", false));
		} else if (action.equals("com.zentetix.maro2107.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.zentetix.maro2107.extra.FROM_URI"));
		}
		// START_NOT_STICKY tells the system not to recreate the service to redeliver work if it is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * Sends CANCEL to FileDownloader only for items in DOWNLOADING. The item becomes CANCELLED
	 * only when FileDownloaderReceiver later gets the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}

		CacheItem.CacheState state = cache.getStatus(fromUri);
		if (state == CacheItem.CacheState.QUEUED) {
			// Queued downloads are left as they are
		} else if (state == CacheItem.CacheState.DOWNLOADING) {
			Intent i = new Intent("com.zentetix.maro2107.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
			i.putExtra("com.zentetix.maro2107.extra.FROM_URI", fromUri);
			startService(i);
		}
	}

	final void broadcastDownloading(final String fromUri, final String toPath) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.DOWNLOADING");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FROM_URI", fromUri);
		iStatus.putExtra("com.zentetix.maro2107.extra.TO_PATH", toPath);
		sendBroadcast(iStatus);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath,
			final boolean autoplay) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.DOWNLOADED");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FROM_URI", fromUri);
		iStatus.putExtra("com.zentetix.maro2107.extra.TO_PATH", toPath);
		iStatus.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", autoplay);
		sendBroadcast(iStatus);
	}

	final void broadcastCancelled(String fileName) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.CANCELLED");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FILENAME", fileName);
		sendBroadcast(iStatus);
	}

	final void broadcastSaved(String fileName) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.SAVED");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FILENAME", fileName);
		sendBroadcast(iStatus);
	}

	/**
	 * Puts the message in ERROR_MESSAGE and the URI in FILE. The no-argument variant sends an
	 * empty FILE, and the downloader receiver puts its message in FILE.
	 */
	final void broadcastError(String fromUri, String errorMessage) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.ERROR");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE", errorMessage);
		iStatus.putExtra("com.zentetix.maro2107.extra.FILE", fromUri);
		sendBroadcast(iStatus);
	}

	final void broadcastError() {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.ERROR");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FILE", "");
		sendBroadcast(iStatus);
	}

	/**
	 * The status travels as its enum name, so receivers must convert the string back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatus(final String fromUri, final CacheItem.CacheState status) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.STATUS_CHANGE");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.STATUS", status.name());
		iStatus.putExtra("com.zentetix.maro2107.extra.FILE", fromUri);
		sendBroadcast(iStatus);
	}

	/**
	 * This and the delegating methods below fall back to defaults while cache is null: false,
	 * NONE, CacheItem.empty() or "" for reads, and a no-op for writes.
	 */
	@Override
	public final boolean containsItem(String fromUri) {
		return cache != null ? cache.containsItem(fromUri) : false;
	}

	@Override
	public final boolean hasFile(String fromUri) {

		return cache != null ? cache.hasFile(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return cache != null ? cache.getFileName(fromUri) : "";
	}

	@Override
	public final String createFileName(String fromUri) {
		return cache != null ? cache.createFileName(fromUri) : "";
	}

	@Override
	public final void setComplete(String fromUri, boolean value) {
		if (cache != null) {
			cache.setComplete(fromUri, value);
		}
	}

	@Override
	public final void setListener(Listener listener) {
		// Stored on the service, not the map. The map keeps cacheListener, which forwards to this
		// one.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int value) {
		if (cache != null) {
			cache.setProgress(fromUri, value);
		}
	}

	@Override
	public final void setProgressStatus(String fromUri, int value, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, value, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String filename) {
		if (cache != null) {
			cache.setPath(fromUri, filename);
		}
	}

	/**
	 * Returns true when a cached file already exists or a download was handed off. Returns false
	 * for a null cache, an empty URL, or when CacheSettings reports the cache unavailable.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
		if (cache == null || url == null || url.length() <= 0) {
			return false;
		}

		// Example: with overwrite false and the item's file still on disk, the item goes to READY
		// and ALREADY_IN_CACHE is broadcast, with no download. If the file has vanished from disk,
		// it falls through and downloads again.
		if (!overwrite && cache.hasFile(url)) {

			String path = cache.getPath(url);
			if (new File(path).exists()) {
				cache.setStatus(url, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(url, path, autoplay);
				return true;
			}
		}

		if (CacheSettings.isCacheAvailable()) {
			cache.setStatus(url, CacheItem.CacheState.QUEUED);

			// Creates the cache directory first. The target path is read back with getPath, so the
			// downloader gets exactly what setPath stored.
			new File(cache.getCacheDirectory()).mkdirs();
			String fileName = cache.createFileName(url);
			cache.setPath(url, fileName);

			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra("com.zentetix.maro2107.extra.FROM_URI", url);
			i.putExtra("com.zentetix.maro2107.extra.TO_PATH", cache.getPath(url));
			// Asks for audio via the Accept header and passes text/html as the one unacceptable
			// MIME type for FileDownloader.
			i.putExtra("com.zentetix.maro2107.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", autoplay);
			i.putExtra("com.zentetix.maro2107.extra.OVERWRITE", false);
			ArrayList<String> unacceptables = new ArrayList<String>();
			unacceptables.add("text/html");
			i.putStringArrayListExtra("com.zentetix.maro2107.extra.UNACCEPTABLE_MIME_TYPES",
					unacceptables);

			startService(i);
			return true;
		}

		return false;
	}

	final void broadcastAlreadyInCache(final String fromUri, final String path,
			final boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.zentetix.maro2107.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zentetix.maro2107.extra.FROM_URI", fromUri);
		i.putExtra("com.zentetix.maro2107.extra.TO_PATH", path);
		i.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", autoplay);
		this.sendBroadcast(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	/**
	 * Guarded like startSave. It does not wait for a running save; switchCache does the chaining.
	 * The result arrives at AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {

		if (filename != null && filename.length() > 0 && cache != null
				&& !filename.equals(loadingFileName)) {

			Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
			loadCacheIntent.putExtra("com.zentetix.maro2107.extra.FILENAME", filename);

			loading = true;
			loadingFileName = filename;

			startService(loadCacheIntent);

			// Clears the pending name when that file is the one now loading, so a later saver
			// result does not load it a second time.
			if (filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	public final void switchCache(String filename) {
		// Another cache is loaded: save it first, the requested one is loaded once saving ends
		if (filename.length() > 0) {

			// filename must not be null. With nothing loaded there is nothing to save, so the load
			// starts at once. Requesting the file already loaded cancels any pending switch.
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFileName)) {
				this.pendingFileName = filename;
				startSave(loadedFileName);
			} else {
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * Returns false when there is nothing to delete. Otherwise returns true at once, even though
	 * an asynchronous deletion may still fail; that failure is reported only through an ERROR
	 * broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0
				|| !CacheSettings.isCacheAvailable() || !cache.hasFile(fromUri)) {
			return false;
		}

		final String path = cache.getPath(fromUri);
		// With no recorded path there is no file to remove. The call still reports true and leaves
		// the item unchanged.
		if (path == null || path.length() <= 0) {
			return true;
		}

		// The file is already gone from disk, so the item is just reset to incomplete and READY,
		// without a DELETED broadcast.
		if (!new File(path).exists()) {
			cache.setComplete(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheState.READY);
		} else {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

				@Override
				public void onComplete(boolean success) {
					// The callback may run after onDestroy has nulled cache, so it then does
					// nothing.
					if (cache == null) {
						return;
					}
					if (success) {
						cache.setComplete(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
						broadcastDeleted(fromUri, path);
					} else {
						// The error text comes from a string resource formatted with the path that
						// could not be deleted.
						broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
					}
				}

			});

			task.execute(path);
		}

		return true;
	}

	/**
	 * Tells listeners that the file at path, cached for fromUri, has been removed.
	 */
	final void broadcastDeleted(final String fromUri, final String path) {
		Intent i = new Intent();
		i.setAction("com.zentetix.maro2107.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zentetix.maro2107.extra.FROM_URI", fromUri);
		i.putExtra("com.zentetix.maro2107.extra.TO_PATH", path);
		this.sendBroadcast(i);
	}

	/**
	 * Sent only after the new map is installed and its listener attached.
	 */
	final void broadcastLoaded(String fileName) {
		Intent iStatus = new Intent();
		iStatus.setAction("com.zentetix.maro2107.AudioCache.broadcast.LOADED");
		iStatus.addCategory(Intent.CATEGORY_DEFAULT);
		iStatus.putExtra("com.zentetix.maro2107.extra.FILENAME", fileName);
		sendBroadcast(iStatus);
	}

}
