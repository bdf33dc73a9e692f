package com.zentetix.maro2107;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist asynchronous loader, expander and saver.
 */
public class Radio189194_PlaylistManager extends IntentService {

    private static Playlist savedPlaylist;

    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio189194_PlaylistManager() {
        super("Radio189194_PlaylistManager");
    }

    /**
     * Returns the loaded or expanded playlist.
     *
     * @return The playlist object.
     */
    static Playlist getSavedPlaylist() {
        return savedPlaylist;
    }

    /**
     * Sets the saved playlist to the specified parameter.
     *
     * @param playlist The playlist to save.
     */
    static void setSavedPlaylist(Playlist playlist) {
        savedPlaylist = playlist;
    }

    /**
     * Returns the playlist manager current status.
     *
     * @param contextWrapper The ContextWrapper used to access the status.
     *
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.zentetix.maro2107.Radio189194.PlaylistManager",
                Activity.MODE_PRIVATE
        );

        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            ));

        return result;
    }

    /**
     * Determines if the manager is currently expanding a playlist.
     *
     * @param contextWrapper The ContextWrapper used to access the status.
     *
     * @return A boolean value indicating whether a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the manager is currently loading or expanding a playlist.
     *
     * @param contextWrapper The ContextWrapper used to access the status.
     *
     * @return A boolean value indicating whether a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if the manager is currently saving or expanding a playlist.
     *
     * @param contextWrapper The ContextWrapper used to access the status.
     *
     * @return A boolean value indicating whether a playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Attempts to load the data from the specified file.
     *
     * @param filename The path to the file.
     * @param maxAge The maximum age in milliseconds of the stored playlist; an older playlist
     *                   is considered STALE. Values not greater than zero disable the age check.
     *
     * @return The loaded playlist, or null in case of failure.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();

                playlistLoader.load(Radio189194_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long playlistAge = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(Radio189194_PlaylistManager.this);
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

        return result;
    }

    /**
     * Attempts to save the specified playlist in the specified file.
     *
     * @param playlist The playlist to save.
     * @param filename The filename in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio189194_PlaylistManager.this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.zentetix.maro2107.Radio189194." +
                            "PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the playlist manager status to the specified parameter.
     *
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.zentetix.maro2107.Radio189194.PlaylistManager",
                Activity.MODE_PRIVATE
        );

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current error status.
     *
     * @param filename The filename of the playlist, in case of failed loading or saving.
     * @param playlistId The ID of the playlist, in case of failed expanding.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zentetix.maro2107.Radio189194." +
                "PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Is invoked when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Is invoked when the service is being destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Invoked when the service is started: loads, expands, and/or saves the selected playlist
     *  and broadcasts the resulting status to the intent receiver.
     * This method runs on a worker thread.
     *
     * @param intent The intent to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zentetix.maro2107.Radio189194.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD the playlist.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;

                String filename = intent.getStringExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                if (
                        cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                                || (playlistExpander != null && playlistExpander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Intent broadcastIntent;
                if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zentetix.maro2107.Radio189194." +
                            "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zentetix.maro2107.Radio189194." +
                            "PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }

            } else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND the playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = getSavedPlaylist();
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {

                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        oldPlaylist.id,
                                        oldPlaylist.title
                                );

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.folder = oldPlaylist.folder;
                                    playlistExpander.expandMode = oldPlaylist.expandMode;
                                    playlistExpander.order = oldPlaylist.order;
                                    playlistExpander.repeatMode = oldPlaylist.repeatMode;

                                    playlist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }

                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            Intent broadcastIntent;
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.zentetix.maro2107.Radio189194." +
                                        "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                savedPlaylist = playlist;
                                broadcastIntent.putExtra(
                                        "com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id
                                );
                                sendBroadcast(broadcastIntent);
                            }

                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE the playlist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                Playlist playlist = getSavedPlaylist();

                savePlaylist(playlist, filename);

            } else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // CANCEL is handled in onStartCommand.

            }
        }
    }

    /**
     * Is invoked when the service is started using the startService() method.
     *
     * @param intent The intent to be handled; "CANCEL" actions stop the current tasks.
     * @param flags The start flags.
     * @param startId The start index.
     *
     * @return The value returned by the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zentetix.maro2107.Radio189194.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
