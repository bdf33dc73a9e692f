/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through broadcasts and a status name kept in shared preferences, which the static
 * queries read back. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * loadPlaylist and checks its age. EXPAND builds a playlist from four resource string arrays using
 * settings copied from the current playlist. SAVE writes the current playlist through
 * savePlaylist. A successful load or expansion replaces the static current playlist, so EXPAND and
 * SAVE need an earlier LOAD or setCurrentPlaylist, and CANCEL is handled in onStartCommand by
 * flagging the running loader or expander.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio189200_PlaylistManager extends IntentService {
	private final static String PLAYLIST_MANAGER_PREFS = "com.zentetix.maro2107.Radio189200.PlaylistManager";
	private final static String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used by broadcastError and onDestroy; the static queries
	 * read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so a loaded or expanded playlist outlives the intent that produced it and is visible
	 * to EXPAND, SAVE and other callers in the process.
	 */
	private static Playlist currentPlaylist;

	public Radio189200_PlaylistManager() {
		super("Radio189200_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string must be a PlaylistStatus
	 * name, since valueOf throws for any other value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
			res = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * commit writes synchronously, so the stored status already matches by the time any following
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MANAGER_PREF_STATUS, value.name());
				edit.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Works from the persisted status, so a component can poll progress without a reference to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load. After a cancel or
	 * failure without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long fileAge = now - playlistLoader.timestamp;
					// A maxAge of 0 or less disables the check, and a negative age, meaning a
					// timestamp in the future, counts as stale. With maxAge 86,400,000 and a file
					// stamped 90,000,000 ms before now, fileAge exceeds maxAge and the result is
					// STALE with null returned.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success this broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zentetix.maro2107.Radio189200.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zentetix.maro2107.Radio189200.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here because onHandleIntent queues intents behind the running
		// one, while onStartCommand runs on the main thread at once. The super call still queues
		// the intent, and onHandleIntent then does nothing with it.
		if (intent!=null && "com.zentetix.maro2107.Radio189200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader!=null) {
				playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
			if (playlistExpander!=null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save in progress is not interrupted when
		// the service is destroyed.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistLoader!=null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189200.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename!=null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancellation flag discards the result, even a playlist that loaded
					// successfully.
					if (!cancelled && (playlistLoader==null || !playlistLoader.isCancelled()) && (playlistExpander==null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zentetix.maro2107.Radio189200.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// The status extra tells receivers why, for example STALE or
							// NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zentetix.maro2107.Radio189200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zentetix.maro2107.Radio189200.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist supplies the id, title, folder, expand mode, order and
				// repeat mode for the expander.
				Playlist defaultPlaylist = getCurrentPlaylist();
				if (defaultPlaylist != null) {
					String playlistId = defaultPlaylist.id;
					Playlist playlist = null;
					// Callers must pass all four ids. The default 0 is not a valid resource id,
					// and getStringArray throws for an unknown id.
					int filesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after EXPANDED has already been broadcast.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checking the flag before the arrays are read avoids building a playlist
					// after a CANCEL arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, defaultPlaylist.id);
						return;

					} else if (defaultPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(defaultPlaylist.id,
									defaultPlaylist.title);
							if (playlistExpander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.folder = defaultPlaylist.folder;
								playlistExpander.expandMode = defaultPlaylist.expandMode;
								playlistExpander.order = defaultPlaylist.order;
								playlistExpander.repeatMode = defaultPlaylist.repeatMode;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked before the result, so a playlist from a cancelled
					// expansion is never published.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zentetix.maro2107.Radio189200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that read getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to copy settings from, so the
					// error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zentetix.maro2107.Radio189200.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at this moment; a null one ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.zentetix.maro2107.Radio189200.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
