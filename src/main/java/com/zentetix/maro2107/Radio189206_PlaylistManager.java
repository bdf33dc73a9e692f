/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Every status change goes both to the status field and to private
 * SharedPreferences, so other components can poll it through the static getStatus helpers without
 * a service instance. Callers learn results through broadcasts in the default category, and fetch
 * the loaded or expanded playlist from the static currentPlaylist field. CANCEL is handled in
 * onStartCommand on the main thread, marking the active loader or expander while the worker may
 * still be running.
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

public class Radio189206_PlaylistManager extends IntentService {
    /**
     * Last status set, kept in memory; broadcastError and the not-loaded broadcast put its name in
     * their extras, so setStatus must be called first. onDestroy reads it to avoid cancelling a
     * save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all callers in the process; the service replaces it only after a successful load
     * or expand, and setCurrentPlaylist lets other code supply one before EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the active PlaylistFile, whether loading or saving, so the main thread can mark it
     * cancelled in onStartCommand or onDestroy while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and never reset, so afterwards every LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio189206_PlaylistManager() {
        // The name labels the single worker thread on which IntentService handles intents in
        // order.
        super("Radio189206_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file loads, the loader reports neither cancellation nor
     * failure, and the file is fresh enough; otherwise null. NOT_FOUND, ERROR_LOADING and STALE
     * are set for a missing file, other I/O errors and an old file, while a cancelled or failed
     * load keeps the previous status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // create loader
        playlistLoader = new Playlist.PlaylistFile();
        // try to load file
        if(playlistLoader != null) {
            try {
                // Taking the time before the load means the load's own duration is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // skip if cancelled or failed
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // check if loaded file is too old
                    final long age = now - playlistLoader.timestamp;
                    // A non-positive maxAgeMillis disables the age check; a negative age, from a
                    // timestamp in the future, counts as stale. Example: with now 100,000,000 and
                    // timestamp 20,000,000 the age is 80,000,000, below the one-day default of
                    // 86,400,000, so the playlist is returned as FRESH.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE); // file is too old
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch(FileNotFoundException e) { // file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) { // file not loaded
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);                
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status without needing a service instance; it returns UNKNOWN until
     * setStatus has written a value.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preference name and STATUS key must stay in step with setStatus, or this always yields
        // UNKNOWN.
        final SharedPreferences prefs = context.getSharedPreferences("com.zentetix.maro2107.Radio189206.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves through a new PlaylistFile: on success the status becomes SAVED and PLAYLIST_SAVED is
     * broadcast with the file name; a null playlist, a null or empty name, or an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader in the shared field, so a CANCEL marks it, while
            // onDestroy skips it because status is then SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if(playlistLoader != null) {
                try {                    
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that the playlist has been saved
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * Sets the field and commits the name synchronously, so any getStatus call after this sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.Radio189206.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {            
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Builds the ERROR broadcast from the current status; the file name and playlist id extras
     * appear only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }
    
    /**
     * These checks read the persisted status, so a finished run in an error or CANCELLED state
     * counts as neither loading, saving nor expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
     @Override
     public void onCreate() {
         super.onCreate();
     }

     @Override
     public void onDestroy() {
         // When the service is destroyed, a pending or running load is marked cancelled, except
         // while SAVING, since the field then holds the saver.
         if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
             playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
         }
         // A pending or running expansion is cancelled before the service goes away.
         if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
             playlistExpander.cancel();
         }
         super.onDestroy();
     }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Actions are compared as full strings; null intents and unknown actions are ignored.
        if(intent != null) {
            final String action = intent.getAction();
            if("com.zentetix.maro2107.Radio189206.PlaylistManager.action.LOAD".equals(action)) { // load playlist
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name is reported as ERROR_LOADING without attempting a
                // load.
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // if this task is cancelled, do not broadcast load completed or not loaded (the playlist is ignored)
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // The expander check concerns one left by an earlier EXPAND; if it was
                        // cancelled, this load is reported as CANCELLED_LOADING too.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        if(playlist == null) {
                            // broadcast that the playlist has not been loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        } else {
                            if(playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before broadcasting so a receiver can read it through
                                // getCurrentPlaylist; the status remains FRESH.
                                currentPlaylist = playlist;                                    
                                broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if("com.zentetix.maro2107.Radio189206.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Working on a local copy keeps this run on one playlist if the shared field is
                // replaced meanwhile.
                final Playlist currPlaylist = currentPlaylist;
                if(currPlaylist != null) {
                    final String playlistId = currPlaylist.id;
                    // Missing resource-id extras default to 0; the arrays go to expand as files,
                    // titles, descriptions, track types.
                    final int files_res_id = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptions_res_id = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int track_types_res_id = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with the flag set the save
                    // is attempted and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A CANCEL that arrived earlier ends the run here, leaving currentPlaylist
                    // unchanged.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {                    
                        if(currPlaylist != null) {
                            final Resources resources = getResources();
                            if(resources != null) {
                                // The expander takes the current playlist's id and title and
                                // copies its folder, expand mode, order and repeat mode, so the
                                // built playlist keeps those settings with tracks from the
                                // resource arrays.
                                playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
                                if(playlistExpander != null) {
                                    final String[] files = resources.getStringArray(files_res_id);
                                    final String[] titles = resources.getStringArray(titles_res_id);
                                    final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    final String[] trackTypes = resources.getStringArray(track_types_res_id);
                                    playlistExpander.folder = currPlaylist.folder;
                                    playlistExpander.expandMode = currPlaylist.expandMode;
                                    playlistExpander.order = currPlaylist.order;
                                    playlistExpander.repeatMode = currPlaylist.repeatMode;                
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // check if the expanding task (if any) is cancelled
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        // If the expander was cancelled, any built playlist is dropped and
                        // CANCELLED_EXPANDING is reported.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(playlist != null) {
                            // EXPANDED comes before the optional save, which then overwrites it
                            // with SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // broadcast that the playlist has been expanded
                            if(playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before broadcasting; the
                                // broadcast carries only the new playlist id.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(broadcast);
                            }
                            // save the expanded playlist if requested
                            if(saveAfterExpanding)
                                savePlaylist(playlist, fileName);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error
                    // broadcast has neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if("com.zentetix.maro2107.Radio189206.PlaylistManager.action.SAVE".equals(action)) { // save current playlist
                // The save uses currentPlaylist as it is now; a null playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            } else if("com.zentetix.maro2107.Radio189206.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand, which is called before onHandleIntent
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called on the main thread before IntentService queues the intent, which is why a CANCEL
        // can act while the worker is busy with an earlier intent.
        if(intent != null) {
            final String action = intent.getAction();
            if("com.zentetix.maro2107.Radio189206.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(playlistLoader != null) { // cancel loading
                    playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                if(playlistExpander != null) { // cancel expanding                
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats its checks on the loader and
                // expander.
                stopSelf();
            }
        }
        // The superclass call queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
