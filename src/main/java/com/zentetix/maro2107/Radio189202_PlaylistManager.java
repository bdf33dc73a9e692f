/*
 * Handles playlist work on a background worker thread: it loads a playlist file and rejects it if
 * it is too old, expands the current playlist from string-array resources, and writes it back to a
 * file. The working playlist is a static field. LOAD and EXPAND set it, and EXPAND and SAVE read
 * it, so it must be loaded or set through setCurrentPlaylist first. Every step commits its
 * PlaylistStatus to a private preferences file that the static queries read, and then announces
 * the outcome by broadcast. A CANCEL is handled in onStartCommand, which flags the service and the
 * running loader or expander and stops the service.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.zentetix.maro2107.Playlist.PlaylistExpander;
import com.zentetix.maro2107.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio189202_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by CANCEL and read on the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A single playlist shared across instances and callers. A LOAD leaves it in place as the
	 * input for later EXPAND or SAVE requests.
	 */
	private static Playlist currentPlaylist;

	public Radio189202_PlaylistManager() {
		super("Radio189202_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Gives the status most recently committed by setStatus, readable from any component even when
	 * the service is not running. It returns UNKNOWN when no value is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.zentetix.maro2107.Radio189202.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			String key = "STATUS";
			if (preferences.contains(key)) {
				aStatus = PlaylistStatus.valueOf(preferences.getString(key,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return aStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = getStatus(context); 
		return aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus aStatus = getStatus(context); 
		return aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING; 
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destruction. A pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.loadMode = PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			// A non-empty FILENAME extra is required. The maximum age falls back to one day
			// (86,400,000 ms) when the extra is missing.
			if ("com.zentetix.maro2107.Radio189202.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent
						.getLongExtra(
								"com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested only after loading finishes, since onStartCommand may
					// flag it from the main thread during the load.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist without cancellation is reported with the status
						// loadPlaylist left behind, for example STALE or NOT_FOUND.
						if (playlist != null) {
							currentPlaylist = playlist;
							if (currentPlaylist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_LOADED");
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								successIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(successIntent);
							}
						} else {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zentetix.maro2107.Radio189202.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// Expansion starts from currentPlaylist. When it is null, the request fails with
				// ERROR_EXPANDING and an error broadcast with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent
							.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] fileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The folder, expand mode, order and repeat mode are carried from
								// the current playlist into the expander, so the rebuilt playlist
								// keeps them.
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.order = playlist.order;
								expander.repeatMode = playlist.repeatMode;
								playlist = expander
										.expand(fileNames, titles, descriptions,
												trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}
					// A CANCEL can cancel the expander while expand is running, so this is checked
					// before the built playlist is accepted.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							currentPlaylist = playlist;
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID",
									currentPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens on the same worker thread right after EXPANDED, so the
						// status then passes through SAVING to SAVED or ERROR_SAVING, and another
						// broadcast is sent.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zentetix.maro2107.Radio189202.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent
						.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.zentetix.maro2107.Radio189202.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Called on the main thread for every incoming request before it is queued, so a CANCEL can
	 * act on the job currently running. The CANCEL intent is still queued afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189202.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.loadMode = PlaylistFile.LoadMode.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Yields a playlist only if the load was neither cancelled nor failed and the file is recent
	 * enough; otherwise it yields null with an explanatory status. For example, with the default
	 * limit, a timestamp 25 hours old gives an age of 90,000,000 ms, which is above 86,400,000, so
	 * the result is STALE. A negative age also counts as stale, and a limit of zero or below skips
	 * the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = nowMillisecs - loader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0
							|| ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED and returns when the write succeeds. A null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Includes the current status name. The filename and playlist id are added only when present,
	 * so either may be missing for receivers.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Because commit is synchronous, the stored status is updated before the next broadcast, and a
	 * receiver calling getStatus reads the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.zentetix.maro2107.Radio189202.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"STATUS",
						aStatus.name());
				editor.commit();
			}
		}
	}

}
