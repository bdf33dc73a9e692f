/*
 * Loads, expands and saves a playlist as an IntentService, handling LOAD, EXPAND and SAVE intents
 * one at a time on its worker thread. The current playlist lives in a static field that
 * getPlaylist and setPlaylist expose to other code. Each step records a status both in memory and
 * under "STATUS" in a private SharedPreferences file, so readStatus and the is... helpers can
 * check progress from any ContextWrapper. LOAD reads a file through Playlist.PlaylistFile and can
 * reject it as stale. EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it. Outcomes go out as broadcasts, and a CANCEL
 * intent is caught in onStartCommand on the main thread.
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

public class Radio189197_PlaylistManager extends IntentService {

    public Radio189197_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio189197_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference is untouched until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null until a load or an expand succeeds, or until setPlaylist stores a value.
     */
    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and the
     * file is fresh; otherwise returns null and may set STALE, NOT_FOUND or ERROR_LOADING. A
     * cancel or failure reported without an exception leaves the caller's LOADING status in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled from
        // another thread.
        persistence = new Playlist.PlaylistFile();
        if (persistence != null) {
            try {
                // The time is read before loading, so a slow load does not add to the file's age.
                long now = System.currentTimeMillis();
                persistence.load(this, filename);
                if (!persistence.isCancelled() && !persistence.isFailed()) {
                    // a positive max age makes files older than it (or dated in the future) stale
                    long age = now - persistence.timestamp;
                    // With the default max age of one day (86,400,000 ms), a file stamped 25 hours
                    // ago has age 90,000,000 and is stale; a max age of 0 or less turns the check
                    // off.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = persistence.getPlaylist(this);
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
     * Yields UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zentetix.maro2107.Radio189197.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Replaces the shared playlist without changing status or sending a broadcast.
     */
    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING; so does an IOException thrown by save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            persistence = new Playlist.PlaylistFile(playlist);
            if (persistence == null) {
                return;
            }
            try {
                persistence.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new value has been written before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.zentetix.maro2107.Radio189197.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast so receivers can tell why it failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load in progress is marked cancelled only when the service is not saving. An expander that
     * is pending or running is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && persistence != null && (persistence.isPending() || persistence.isRunning()))
            persistence.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                // When the extra is absent, files older than one day count as stale.
                long maxAge = intent.getLongExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel overrides a load that
                    // produced a playlist.
                    if (cancelRequested || persistence != null && persistence.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is set before the broadcast, so receivers that call
                            // getPlaylist see the new playlist.
                            cachedPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                        // file object reported failure without throwing.
                        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so a LOAD or setPlaylist must come
                // first; with nothing cached it ends in ERROR_EXPANDING.
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    Playlist expandedPlaylist;
                    // A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
                    // and returns, skipping the rest of the branch.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copying these settings makes the built playlist keep the source
                                // playlist's folder, expand mode, order and repeat mode.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.expandMode = playlist.expandMode;
                                playlistExpander.order = playlist.order;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked first, so an expander cancelled mid-run reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cache before the broadcast and
                            // before the optional save.
                            cachedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; setting it here as well means onDestroy sees
                // SAVING even when the save returns early with an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME"));
            } else
                "com.zentetix.maro2107.Radio189197.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it reaches a load or
        // expansion already running on the worker thread. The flag is checked there when each step
        // ends.
        if (intent != null && "com.zentetix.maro2107.Radio189197.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (persistence != null)
                persistence.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            // The CANCEL intent is still handed to super below and queued, where onHandleIntent
            // does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives any
     * one service instance while the process lives.
     */
    private static Playlist cachedPlaylist;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; it is never
     * cleared within an instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced on each load or save and read by onDestroy and onStartCommand to cancel the current
     * file work.
     */
    private volatile Playlist.PlaylistFile persistence;
    /**
     * Replaced on each expansion; the last expander stays here after it finishes, so its cancelled
     * state is still readable.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status written to preferences and is included in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status;
}
