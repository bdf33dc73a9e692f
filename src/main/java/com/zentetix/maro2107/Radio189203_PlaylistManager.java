/*
 * Runs playlist work in the background as an IntentService: LOAD reads a playlist file and checks
 * its age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records progress through setStatus, which
 * keeps the status field and also persists its name in private shared preferences, so the static
 * getStatus helpers can report it to other components. Results go out as broadcasts carrying only
 * a filename or playlist ID, while the playlist itself is shared through the static
 * currentPlaylist. A CANCEL intent is acted on at once in onStartCommand, which flags and cancels
 * the running loader or expander.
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

public class Radio189203_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance; LOAD and EXPAND set it before
	 * broadcasting success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only from onStartCommand when a CANCEL intent arrives; LOAD and EXPAND check it to
     * report a cancelled result.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	public Radio189203_PlaylistManager() {
		super("Radio189203_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file loads and is fresh enough, otherwise null
     * with the status naming the reason. The clock is read before load so time spent parsing does
     * not count toward the age. Example: with maxAgeMillis of one day (86,400,000 ms) and a file
     * timestamp 90,000,000 ms before now, age exceeds the limit, status becomes STALE and null is
     * returned. A maxAgeMillis of zero or less turns the age check off, while a timestamp in the
     * future (negative age) counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        long now;
        long age;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or failed load sets no status here, so the caller's LOADING status
                // stays in place.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    age = now - this.loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create a new playlist from the loaded playlist file.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Reads the status persisted by setStatus, so it works from any context without a service
	 * instance; the preferences file name and the STATUS key must match the ones setStatus writes.
	 * With no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences settings = context.getSharedPreferences(
        		"com.zentetix.maro2107.Radio189203.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {
	    	if (settings.contains("STATUS"))
	    		status = PlaylistStatus.valueOf(settings.getString("STATUS",
	    				PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFile that also replaces loader, so onDestroy
     * leaves it alone while status is SAVING. A null playlist or a null or empty filename fails
     * straight away with ERROR_SAVING and an error broadcast; success broadcasts PLAYLIST_SAVED
     * with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
    	        broadcastIntent.setAction(
    	        		"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
    	        this.sendBroadcast(broadcastIntent);
                return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			// Reached only when save threw an IOException, since the success path returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first, then commits the name synchronously so a later getStatus call in
	 * another component already sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
	
        // Persist the status so that it can be read through the static getters.
        SharedPreferences settings = getSharedPreferences(
        		"com.zentetix.maro2107.Radio189203.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
            	preferencesEditor.putString("STATUS", status.name());
            	preferencesEditor.commit();
            }
	    }
	}

    /**
     * Sends the current status field as the STATUS extra, so every caller sets the error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
        		"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	errorIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, loader holds the save in progress, so it is only marked cancelled when a
		// load is pending or running.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null && 
				(this.loader.isPending() || this.loader.isRunning()))
			// Cancel loading or parsing playlist file!
			this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending()))
			// Stop expanding.
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: a missing max age defaults to one day.
			if ("com.zentetix.maro2107.Radio189203.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(
		        		"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
		    	long maxAgeInMillisecs = intent.getLongExtra(
			        		"com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	} else {
					Playlist playlist = loadPlaylist(filename, 
							maxAgeInMillisecs);
					// Cancellation wins over any result, since a cancelled load may still have
					// left a partial playlist.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
							this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(
				        		"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", 
				        		this.status.name());
				        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
    	    	        Intent broadcastIntent = new Intent();
    	    	        broadcastIntent.setAction(
    	    	        		"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	        // Broadcast-notify UI activity without passing the list,
    	    	        currentPlaylist = playlist;
    	    	        // passing only the filename.
    	    	        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
    	    	        sendBroadcast(broadcastIntent);
					}
		    	}
    		} else if ("com.zentetix.maro2107.Radio189203.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
	    		Playlist playlist;
	    		// EXPAND needs a playlist already in place from a LOAD, a previous EXPAND or
	    		// setCurrentPlaylist; without one it reports ERROR_EXPANDING.
	    		Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
	    		} else {
    				// Kept so error broadcasts name the source playlist after the expander has
    				// run.
    				final String origPlaylistId = sourcePlaylist.id;
					// All four array resource IDs default to 0 when absent, so the sender is
					// expected to supply each one.
					final int filesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				   	final String saveAsFilename = intent.getStringExtra(
				   			"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
				   	// Saving after expansion needs SAVE_AFTER_EXPANDING true and a filename other
				   	// than empty; a null filename still passes this test, and savePlaylist then
				   	// reports ERROR_SAVING.
				   	final boolean saveResultingPlaylist = 
				   			!"".equals(saveAsFilename) &&
				   			intent.getBooleanExtra(
				   					"com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				   					false);
		    		if (this.cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, sourcePlaylist.id);
	    				playlist = null;
	    				return;
		    		} else {
		    			playlist = null;
		    			Resources resources = getResources();
		    			if (resources != null) {
			    			this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
			    					sourcePlaylist.title);
			    			if (this.expander != null) {
				    			final String[] files = resources.getStringArray(filesResId);
				    			final String[] titles = resources.getStringArray(titlesResId);
				    			final String[] descriptions = resources.getStringArray(descriptionsResId);
				    			final String[] types = resources.getStringArray(typesResId);
				    			// The expanded playlist inherits folder, expand mode, order and
				    			// repeat mode from the source playlist.
				    			this.expander.folder = sourcePlaylist.folder;
				    			this.expander.expandMode = sourcePlaylist.expandMode;
				    			this.expander.order = sourcePlaylist.order;
				    			this.expander.repeatMode = sourcePlaylist.repeatMode;
				    			playlist = this.expander.expand(files, titles, 
				    					descriptions, types).build();
			    			}
	    				}
		    		}
		    		// The expander's own cancelled flag is checked first, since a CANCEL intent
		    		// may have stopped it part way through.
		    		if (this.expander != null && this.expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, origPlaylistId);
		    		} else if (playlist == null) {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, origPlaylistId);
		    		} else {
		    			setStatus(PlaylistStatus.EXPANDED);
		    	        if (playlist != null) {
		    				// SUCCESS!
	    	    	        Intent broadcastIntent = new Intent();
	    	    	        broadcastIntent.setAction(
	    	    	        		"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	        // When broadcast-intenting the playlist to the main UI -
	    	    	        currentPlaylist = playlist;
	    	    	        // just pass the playlist ID!
	    	    	        broadcastIntent.putExtra(
	    	    	        		"com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    	    	        sendBroadcast(broadcastIntent);
		    	        }
		    	        // Runs after the EXPANDED broadcast, so receivers first learn of the new
		    	        // playlist and then of PLAYLIST_SAVED or a saving error.
		    	        if (saveResultingPlaylist)
		    	        	savePlaylist(playlist, saveAsFilename);
	    	    	}
    			}
			} else if ("com.zentetix.maro2107.Radio189203.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	final String filename = intent.getStringExtra(
		    			"com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
		    	// SAVE writes whatever currentPlaylist holds at the time this intent is handled.
		    	savePlaylist(currentPlaylist, filename);
			} else if ("com.zentetix.maro2107.Radio189203.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
    	}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach a LOAD or EXPAND
	 * already running on the worker thread. The CANCEL intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189203.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null)
					// Cancel loading or parsing playlist file!
					this.loader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				if (expander != null)
					// Stop expanding.
					this.expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
