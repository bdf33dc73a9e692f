/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the job by intent action and reporting each outcome with a broadcast. The latest phase
 * is kept in the status field and also in a private SharedPreferences file, so the static
 * getStatus helpers can report progress to any context without a service instance. A successful
 * load or expand replaces the static currentPlaylist, which EXPAND and SAVE then read, so those
 * actions need an earlier load or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, because the worker may be busy with the very job it must stop.
 */
package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio189195_PlaylistManager extends IntentService {

	/**
	 * Shared across the process: written after a successful load or expand, or through
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread creates these helpers while onStartCommand and onDestroy,
	 * on the main thread, mark them cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status, kept in step with the stored value by setStatus;
	 * broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it holds for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	
    public Radio189195_PlaylistManager() {
        super("Radio189195_PlaylistManager");        
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
 
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Reads the value persisted by setStatus, returning UNKNOWN when the key was never written;
	 * the stored string is turned back into a constant with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.zentetix.maro2107.Radio189195.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null  &&  prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Judged from the stored status, so an expand that goes on to save reads SAVING during the
	 * save and this turns false then.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING  ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Pairs SAVING with EXPANDING because an EXPAND may end by saving the expanded playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING  ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the file helper is not marked cancelled, so a save in progress is
	 * left to finish; a running or pending expander is still cancelled.
	 */
	@Override
	public void onDestroy() {		
		// cancel work that is still in progress
		if (status != PlaylistStatus.SAVING  &&  playlistFile != null
				&& (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		if (playlistExpander != null && 
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
				
	    super.onDestroy();
	}
	
	/**
	 * The STATUS extra tells receivers which step ended the job, for example ERROR_LOADING or
	 * CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction(
				"com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);			
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(
					"com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another thread sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.zentetix.maro2107.Radio189195.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or failure and is young enough;
	 * otherwise returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filePathName, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward its age.
				long currentTimeMilliSecs = System.currentTimeMillis();					
				playlistFile.load(this, filePathName);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileAgeMilliSecs = currentTimeMilliSecs - playlistFile.timestamp;
					// A max age of zero or less accepts any file. Example: the default one-day
					// limit of 86,400,000 ms and a file stamped two hours earlier gives an age of
					// 7,200,000 ms, so FRESH; a timestamp later than now gives a negative age and
					// counts as STALE.
					if (maxAgeMilliSecs <= 0L  ||
							(fileAgeMilliSecs >= 0L  &&  fileAgeMilliSecs <= maxAgeMilliSecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else 
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * No playlist, or a null or empty filename, fails at once with ERROR_SAVING; otherwise status
	 * goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write
	 * throws.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileNameArg) {
		if (playlistToSave == null  ||  
				fileNameArg == null  ||  
				"".equals(fileNameArg)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileNameArg, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);		
			playlistFile = new Playlist.PlaylistFile(playlistToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileNameArg);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();		
					broadcastIntent.setAction(
							"com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.FILENAME", fileNameArg);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);          	
					broadcastError(fileNameArg, null);
				}
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL reach a job the
	 * worker is still running; the intent is still queued afterwards and onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189195.PlaylistManager.action.CANCEL" 
					.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each action sets its starting status first, so getStatus callers see the work as begun
	 * before any file or resource access.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist = null;
		Playlist expandedPlaylist = null;
		
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.zentetix.maro2107.Radio189195.PlaylistManager.action.CANCEL" 
					.equals(action)) {
				// handled in onStartCommand()
			}
			else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.action.LOAD" 
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// An unusable filename ends the load with ERROR_LOADING before any file access.
				if (filename == null ||  "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);					
					// Checked before the result, so a cancel that arrives mid-load is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled  || 
							(playlistFile != null  &&  playlistFile.isCancelled())  ||
							(playlistExpander != null  &&  playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}					
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();		
							broadcastIntent.setAction(
									"com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only this path replaces the shared playlist, and it does so before
							// receivers are notified.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(
									"com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The STATUS extra carries whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						final Intent broadcastIntent = new Intent();		
						broadcastIntent.setAction(
								"com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String currentPlaylistId = null;
				// Expands a snapshot of the current playlist; with none set the action ends in
				// ERROR_EXPANDING with no playlist id.
				final Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand != null) {
					currentPlaylistId = playlistToExpand.id; 
					final int filesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					final String fileNameArg = intent.getStringExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (
							!"".equals(fileNameArg)  && 
							intent.getBooleanExtra(
									"com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					
					// A cancel received before expansion starts ends here without creating an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);			
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] audioItemFiles = resources.getStringArray(filesResId);
								String[] audioItemTitles = resources.getStringArray(titlesResId);
								String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioItemTypes = resources.getStringArray(trackTypesResId);
								
								// Copied so the expanded playlist keeps the source's folder,
								// expand mode, order and repeat mode.
								playlistExpander.folder = playlistToExpand.folder;
								playlistExpander.expandMode = playlistToExpand.expandMode;
								playlistExpander.order = playlistToExpand.order;
								playlistExpander.repeatMode = playlistToExpand.repeatMode;
	
								expandedPlaylist = playlistExpander.
									expand(audioItemFiles, audioItemTitles, audioItemDescriptions, audioItemTypes).
									build();
							}
						}					
					}
										
					// A cancel during expansion wins over any built result, so the current
					// playlist stays unchanged.
					if (playlistExpander != null  &&  playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);								
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) 
							savePlaylist(expandedPlaylist, fileNameArg);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);	
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);					
				}				
			}
			else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds now; with none set, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String fileNameArg = intent.getStringExtra(
						"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileNameArg);
			}
		}    
	}
}
