/*
 * Runs playlist jobs on a single background worker, with status kept under its own preference file
 * and action names. LOAD parses a stored playlist file and refuses it past a maximum age. EXPAND
 * derives a playlist from the current one and four string-array resources. SAVE writes the current
 * playlist out. Every step stores a PlaylistStatus both in memory and in SharedPreferences, and
 * announces its outcome by broadcast. The static currentPlaylist carries results between jobs, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. CANCEL is intercepted in
 * onStartCommand.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zentetix.maro2107.Playlist.PlaylistExpander;
import com.zentetix.maro2107.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio189199_PlaylistManager extends IntentService 
{
	/**
	 * Preference file holding the last status; both the static readers and updateStatus depend on
	 * this exact name.
	 */
	private static final String PREFS_NAME = "com.zentetix.maro2107.Radio189199.PlaylistManager";
	private static final String STATUS = "STATUS";

	//default maximum age in ms of a loaded playlist. if it is older, it is reported as stale
	private static final long PLAYLIST_MAX_AGE = 24L * 60L * 60L * 1000L;
	
	/**
	 * Shared across instances because it is static; LOAD and EXPAND replace it on the worker
	 * thread.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Fields let cancellation reach a job from another thread; the same loader field is used when
	 * saving.
	 */
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander playlistExpander; 
	
	public Radio189199_PlaylistManager() 
	{
		super("Radio189199_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Yields a playlist only on a successful, fresh load; otherwise null, with status STALE,
	 * NOT_FOUND, ERROR_LOADING, or unchanged when the loader itself reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		playlistLoader = new PlaylistFile();
		if(playlistLoader == null) {
			return null;
		}
		
		try {
			// The time is read before loading, so load duration is not counted in the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return null;
			}
			// Age is now minus the file stamp: with a one-hour limit of 3,600,000 ms, a stamp
			// 4,000,000 ms old is STALE. Negative ages, from stamps in the future, are rejected
			// too; a limit of 0 or less disables the check.
			long age = now - playlistLoader.timestamp;
			if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = playlistLoader.getPlaylist(this);

			updateStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Needs only a context, so other components can read progress without binding to the service;
	 * no stored value means UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = (settings.contains(STATUS) == false) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	/**
	 * Lets other code provide the playlist that EXPAND and SAVE operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new PlaylistFile(playlist);
		if(playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			
			updateStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Stores the status in the field first so broadcasts report it, then commits synchronously so
	 * status readers see it immediately.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so call updateStatus before this; null filename or
	 * playlistId simply omits that extra.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
    	broadcast.setAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);		
	}
	
	/**
	 * Reads the persisted status, so the answer holds across service instances.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();	
	}

	@Override
	public void onDestroy() 
	{
		// The loader is not cancelled during SAVING, because it is then the object writing the
		// file.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null &&
			  (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// ask the running loader to stop
				playlistLoader.loadMode = PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if(playlistExpander != null &&
		   (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Executed on the IntentService worker thread for each queued intent in turn.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null) {
			String action = intent.getAction();
			if("com.zentetix.maro2107.Radio189199.PlaylistManager.action.LOAD".equals(action)) 
			{
				updateStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				// Falls back to 24 hours when no maximum age is given.
				long maxAge = intent.getLongExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", PLAYLIST_MAX_AGE);
				
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancelled load is reported as CANCELLED_LOADING even if loadPlaylist
					// returned a playlist.
					if(cancelled || 
					   (playlistLoader != null && playlistLoader.isCancelled()) ||
					   (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it at once.
							Radio189199_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);	
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers get the failure reason from this status, for example STALE
						// when the file was too old.
						broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);	
					}	
				}
			} else 
			if("com.zentetix.maro2107.Radio189199.PlaylistManager.action.EXPAND".equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// With no current playlist there is nothing to expand: the else branch reports
				// ERROR_EXPANDING with no extras.
				Playlist base = Radio189199_PlaylistManager.currentPlaylist;
				if(base != null) {
					String playlistId = base.id;

					// Absent resource ids default to 0.
					int filesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
					// A null filename is not rejected here, so saving may still be attempted and
					// end in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						if(base != null) {
							Resources resources = getResources();
							if(resources != null) {
								playlistExpander = new PlaylistExpander(base.id, base.title);
								if(playlistExpander != null) {
									String[] sources = resources.getStringArray(filesResId);
									String[] names = resources.getStringArray(titlesResId);
									String[] descs = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									playlistExpander.folder = base.folder;
									playlistExpander.expandMode = base.expandMode;
									playlistExpander.order = base.order;
									playlistExpander.repeatMode = base.repeatMode;
									
									playlist = playlistExpander.expand(sources, names, descs, types).build();
								}
							}
						}
					}
					
					// Cancellation wins over a built result, giving CANCELLED_EXPANDING with the
					// base id.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else 
					if(playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio189199_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);	
						}

						// Optional save happens after the EXPANDED broadcast, writing the new
						// playlist to the given file.
						if(saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else 
			if("com.zentetix.maro2107.Radio189199.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio189199_PlaylistManager.currentPlaylist, intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME"));
			} else {
				if("com.zentetix.maro2107.Radio189199.PlaylistManager.action.CANCEL".equals(action)) {
					// cancelling is handled in onStartCommand
				}
			}
		}
	}
	
	/**
	 * Intercepts CANCEL on the main thread, so it takes effect while another intent is still being
	 * handled.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if(intent != null) {
			String action = intent.getAction();
			if("com.zentetix.maro2107.Radio189199.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.loadMode = PlaylistFile.LoadMode.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
