package com.zentetix.maro2107;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio189197_PlaylistManager extends IntentService {

    public Radio189197_PlaylistManager() {
        super("Radio189197_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist() {
        return cachedPlaylist;
    }

    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        persistence = new Playlist.PlaylistFile();
        if (persistence != null) {
            try {
                long l1 = System.currentTimeMillis();
                persistence.load(this, s);
                if (!persistence.isCancelled() && !persistence.isFailed()) {
                    // a positive max age makes files older than it (or dated in the future) stale
                    long l2 = l1 - persistence.timestamp;
                    if (l > 0L && (l2 < 0L || l2 > l)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = persistence.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.zentetix.maro2107.Radio189197.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            persistence = new Playlist.PlaylistFile(playlist);
            if (persistence == null) {
                return;
            }
            try {
                persistence.save(this, s);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", s);
                sendBroadcast(intent);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.zentetix.maro2107.Radio189197.PlaylistManager", 0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", s1);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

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
            String s = intent.getAction();
            if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s3 = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s3 != null && !"".equals(s3)) {
                    Playlist playlist5 = loadPlaylist(s3, maxAge);
                    if (cancelRequested || persistence != null && persistence.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s3, null);
                    } else if (playlist5 != null) {
                        if (playlist5 != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            cachedPlaylist = playlist5;
                            intent4.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", s3);
                            sendBroadcast(intent4);
                        }
                    } else {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        intent1.putExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", s3);
                        sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s3, null);
                }
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    String s1 = playlist.id;
                    int i = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l = intent.getIntExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s4 = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME");
                    boolean flag = false;
                    if (!"".equals(s4)
                            && intent.getBooleanExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        flag = true;
                    Playlist playlist1;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist1 = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(l);
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlistexpander.folder = playlist.folder;
                                playlistexpander.expandMode = playlist.expandMode;
                                playlistexpander.order = playlist.order;
                                playlistexpander.repeatMode = playlist.repeatMode;
                                playlist1 = playlistexpander.expand(as, as1, as2, as3).build();
                            } else {
                                playlist1 = null;
                            }
                        } else {
                            playlist1 = null;
                        }
                    } else {
                        playlist1 = null;
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else if (playlist1 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist1 != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            cachedPlaylist = playlist1;
                            intent2.putExtra("com.zentetix.maro2107.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            sendBroadcast(intent2);
                        }
                        if (flag)
                            savePlaylist(playlist1, s4);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.action.SAVE".equals(s)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(cachedPlaylist, intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME"));
            } else
                "com.zentetix.maro2107.Radio189197.PlaylistManager.action.CANCEL".equals(s);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j) {
        if (intent != null && "com.zentetix.maro2107.Radio189197.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (persistence != null)
                persistence.loadMode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist cachedPlaylist;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistFile persistence;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
}
