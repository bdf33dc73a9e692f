/*
 * Presents a radio playlist in a RecyclerView and drives a bound AudioService through transport
 * buttons, list taps and context menus, with extras for sharing, a track-info dialog and setting a
 * track as ringtone, notification or alarm sound. In onCreate the playlist is either built at once
 * from resource arrays or requested from the Radio189197_PlaylistManager service, whose broadcasts
 * are taken up by PlaylistManagerReceiver, which adopts the result, syncs it to the audio service
 * and rebuilds the list. onStart binds the audio service and registers three receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so every binding and registration lasts for
 * one start/stop cycle. AudioServiceReceiver keeps the title, elapsed time, play/pause buttons and
 * the paused-time blink in step with the service's state. Shuffle order and repeat mode persist in
 * the "com.zentetix.maro2107.AudioActivity" shared preferences, and the list scroll position
 * persists in the activity's own preferences.
 */
package com.zentetix.maro2107;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener, so list rows and controls all reach the playback and
 * permission logic below.
 */
public class Radio189197 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the last swatch colour passed to onToolbarSwatchReady other than -1; that colour also
     * becomes the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means the app-name string resource has not been looked up yet; onCreate resolves it once,
     * and it feeds the fallback "listening to" share text.
     */
    int appNameResId = -1;

    /**
     * The pair records which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist
     * index wait for a permission outcome, across a rationale dialog, the system settings screen
     * and the permission callback; -1 in either means nothing is pending, and each path resets
     * both to -1 when it ends.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayMode, so this initial value
     * applies only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled in by playerConnection once the bind completes and set to null again in onDestroy;
     * every use in this class is guarded by a null check or by isCurrentPlaylistPlaying, which
     * includes one.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    /**
     * One toast is kept and its text replaced, so quick successive shuffle or repeat messages
     * reuse a single toast instead of each creating a new one.
     */
    private Toast toast = null;
    /**
     * ARGB colour: white with alpha 0xdf; replaced by the theme's control colour or by the swatch
     * body colour in applyToolbarColors.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceBound turns true only when the connection callback arrives, while serviceStarting is
     * set as soon as bindService is issued; onStart checks both so a bind in flight is not
     * repeated, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags decide which context-menu entries are added and whether a chosen entry acts;
     * ringtone, notification and alarm start false, share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is forced into the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    private SyncCacheTask cacheTask;
    /**
     * Last text given to setTrackTitle; it survives recreation via instance state and is compared
     * against the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Flipped on every blink tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted here, such as the track-info
     * dialog update, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int rotation = -1;
    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are the content of dialog 2; all of them are written to and read back
     * from the instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity counts the dialog as still pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live item's uri in isNewBadHtml: when they match, no Shoutcast fetch is
     * started and an empty info is shown. It is volatile so a value written on one thread is seen
     * by another.
     */
    volatile String lastBadHtml;
    /**
     * Decided in onCreate by Playlist.isExpandable on the track type and file arrays; when true
     * the playlist goes through the manager service, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when the activity is created without saved state; whichever comes first of service
     * connection or refreshList with both a playlist and a service may start track 0, then clears
     * it so this happens once.
     */
    private boolean needsInitialLoad;
    /**
     * Set while the activity is handing over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshInProgress means a spinner is owed on the refresh item that could not be shown yet;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; both of the dialog's dismiss paths clear it, and it is saved so
     * a recreated activity can show the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * These views are looked up lazily with findViewById when first needed; onStop clears
     * trackTitleView and seekBar so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, making the time blink
     * while paused; it is started on the Paused state and stopped, with the view forced visible,
     * on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio189197.this.timeCurrentView != null) {
                if (Radio189197.this.blinkVisible) {
                    Radio189197.this.timeCurrentView.setVisibility(VISIBLE);
                } else {
                    Radio189197.this.timeCurrentView.setVisibility(INVISIBLE);
                }
                Radio189197.this.blinkVisible = !Radio189197.this.blinkVisible ? true : false;
            }
        }
    });
    /**
     * Polls the service position and reposts itself one second later only while the service
     * reports playing, so the loop ends by itself after a pause or stop. A position of -1 means
     * none is known: the seek bar is given -1 and the time shows "0:00", and any other value is
     * formatted by TimeFormatter.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Radio189197.this.audioService != null) {
                if (Radio189197.this.seekBar != null) {
                    int position = Radio189197.this.audioService.getPosition();
                    if (position != -1) {
                        Radio189197.this.seekBar.setProgress(position);
                        Radio189197.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio189197.this.seekBar.setProgress(position);
                        Radio189197.this.setTimeText("0:00");
                    }

                    if (Radio189197.this.audioService.isPlaying()) {
                        Radio189197.this.seekBar.postDelayed(Radio189197.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = Radio189197.this.audioService.getPosition();
                    if (position != -1) {
                        Radio189197.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio189197.this.setTimeText("0:00");
                    }

                    if (Radio189197.this.audioService.isPlaying()) {
                        Radio189197.this.timeCurrentView.postDelayed(Radio189197.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };
    /**
     * Takes up the bound audio service, refreshes the now-playing area, starts the blink if our
     * playlist is paused, and reconciles which playlist object both sides hold.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that get() returns; a null result
            // leaves audioService null, which the checks below tolerate.
            audioService = (AudioService) ((ServiceBinder) binder)
                    .service.get();
            serviceBound = true;
            updateNowPlayingUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so current index and state agree, and the adapter is
            // pointed at it; otherwise the service is given this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null
                        && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Every playlist hand-off in this activity sets playerType to 3 and, on
                        // most paths, turns auto-play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (listAdapter != null) {
                            listAdapter
                                    .setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch track 0 starts when the service is stopped, or paused on a
                // different playlist; a service already playing or paused on this playlist is left
                // alone.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once bound, the cache service loads the cache state stored for this activity under
     * "Radio189197_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder)
                    .service.get();
            cacheBound = true;
            audioCacheService.loadCache("Radio189197_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Static entry points that take the activity explicitly, giving code outside the instance a
     * way to show results or reset the pending fetch, task and scroll state.
     */
    static void showTrackInfo(Radio189197 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    static void clearPendingTrackInfoItem(Radio189197 radio) { radio.gettingTrackItem = null; }
    static void clearTrackInfoTask(Radio189197 radio) { radio.trackInfoTask = null; }
    static void resetTrackInfoScrollY(Radio189197 radio) { radio.trackInfoScrollY = 0; }

    /**
     * Builds the share text for one item as title, then an optional parenthesised list of album,
     * artist and year separated by ", ", then the uri after a space. Example: title "Song", no
     * album, artist "Band", year "1999" and uri "s1" gives "Song (Band, 1999) s1". With no title
     * only the uri is used, and with neither the empty text is passed in; either way the result is
     * wrapped by the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The uri is appended whenever the item reports one, even when a title was found.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Adds entries whose group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and whose item id carries the row position; onContextItemSelected reads both back.
     * Invalid positions give an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasPhoneService reports telephony, because a ringtone
            // cannot be set on a device without it.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, pos, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Records the pending request, then works through WRITE_EXTERNAL_STORAGE: if it is missing, it
     * shows a rationale dialog or asks directly; if it is already granted, it applies the sound at
     * once. The sound type doubles as the permission request code, so onRequestPermissionsResult
     * maps codes 1, 2 and 3 back to a ringtone type.
     */
    private void handleSoundPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int buttonId) {
                                // OK and Cancel share this listener and are told apart by button
                                // id; only OK goes on to the system permission request, and every
                                // other outcome drops the pending request.
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio189197.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundType);
            }
        } else {
            // Values other than 1, 2 and 3 do nothing here, but the pending pair is still cleared.
            switch (soundType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url yields false, so the
     * caller shows empty info instead of fetching.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service maps that uri to.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
     * milliseconds; onCreate passes one day normally and 0 when a track-info dialog is being
     * restored.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.zentetix.maro2107.Radio189197.PlaylistManager.action.LOAD",
                null, this, Radio189197_PlaylistManager.class);
        loadIntent.putExtra(
                "com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
                "Radio189197_playlist.json");
        loadIntent.putExtra(
                "com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch, then on the handler's thread removes progress dialog 3, fills the
     * dialog fields and opens dialog 2. ShoutcastInfo.empty() is used as a sentinel and compared
     * by reference; for any other non-null info a status block is built. Artist, album and year
     * are always blanked, so those rows stay hidden for this path.
     */
    private void showTrackInfo(AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            final AudioItem shownItem = item;
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    if (info != null
                            && info != ShoutcastInfo.empty()) {
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song, for example "Station", blank line, "Now
                        // Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = shownItem.title + nl + nl
                                    + info.getSongTitle();
                        else
                            trackInfoTitle = shownItem.title;
                        StringBuilder builder = new StringBuilder();
                        // Any non-zero online value counts as online. The lines that follow add
                        // the listener counts, peak, maximum and bitrate, each on its own line,
                        // with no separator after the last.
                        String onlineStatus = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        builder.append(onlineStatus).append(nl);
                        String line = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        builder.append(line).append(nl);
                        line = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        builder.append(line).append(nl);
                        line = getString(R.string.metadata_max_listeners, info.maxListeners);
                        builder.append(line).append(nl);
                        line = getString(R.string.metadata_bitrate, info.bitrate);
                        builder.append(line);
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = shownItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = shownItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(shownItem.uri);
                }
            });
        }
    }

    /**
     * Transport controls. Play, pause and stop work through the service only once it is bound;
     * prev and next fall back to moving the local cursor when the service is not on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this playlist, then sends the play action with
                    // the current index, or 0 if there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local playlist cursor moves and the list is redrawn to show the new current row.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService
                            .getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any order other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. The stored name
                // defaults to OFF, and Enum.valueOf throws if the stored string is not a constant
                // name.
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (playlistRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action. Groups 1 to 4 and 6
     * match the entries added in onCreateItemContextMenu; groups 11 to 19 cover download, cancel,
     * play, pause, stop, reset-progress and delete-cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean success = false;
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // A sound can be set only when WRITE_SETTINGS is available, so without it the
                    // system settings screen is offered first; onActivityResult then resumes with
                    // the storage-permission step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(1, position);
                        } else {
                            handleWriteSettingsPermission(1, position);
                        }
                    }
                    // The selection counts as handled even when the feature flag is off, so it
                    // never reaches the superclass.
                    success = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(2, position);
                        } else {
                            handleWriteSettingsPermission(2, position);
                        }
                    }
                    success = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleSoundPermission(3, position);
                        } else {
                            handleWriteSettingsPermission(3, position);
                        }
                    }
                    success = true;
                    break;
                // Shares the item's description as plain text; a missing playlist or item shows a
                // toast and no chooser is started.
                case 4:
                    String text;
                    AudioItem audioItem;
                    if (shareAllowed) {
                        text = "";
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    success = true;
                    break;
                // Only records the item and opens progress dialog 3; the fetch itself is started
                // from onPrepareDialog for id 3.
                case 6:
                    AudioItem infoItem = null;
                    if (playlist != null) {
                        infoItem = playlist.getItem(position);
                        if (infoItem != null)
                        {
                            infoItem.type.isLive();
                            gettingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    success = true;
                    break;
                // Cacheable non-live items are downloaded through the bound cache service, or by
                // starting that service with a DOWNLOAD intent if it is not bound; groups 11 and
                // 12 differ only in the auto-play flag.
                case 11:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isCacheable()
                                && !playItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri,
                                        false, true);
                            } else {
                                intent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.zentetix.maro2107.extra.FROM_URI",
                                        playItem.uri);
                                intent.putExtra(
                                        "com.zentetix.maro2107.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isCacheable()
                                && !downloadItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri,
                                        false, false);
                            } else {
                                intent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.zentetix.maro2107.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra(
                                        "com.zentetix.maro2107.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;
                // Cancelling a download needs the bound cache service; without one the selection
                // does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    success = true;
                    break;
                case 14:
                    playTrack(position);
                    success = true;
                    break;
                case 15:
                    playTrack(position);
                    success = true;
                    break;
                // Pause and stop act only when the row is the current index of the same playlist
                // the service holds, so they cannot interrupt a different playlist.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService
                                .getPauseAction(), null, this, audioService.getClass()));
                    }
                    success = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService
                                .getStopAction(), null, this, audioService.getClass()));
                    }
                    success = true;
                    break;
                // Resets stored progress to 0. For the service's current track the player is reset
                // as well; for any other row only the cache progress is cleared, and that needs
                // the cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // same playlist, and playable
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            update = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist
                                                .getItemUri(position),
                                        0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getItemUri(position), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    success = true;
                    break;
                // Deletes the cached file through the bound service, or by starting the cache
                // service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cachedItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.zentetix.maro2107.extra.FROM_URI",
                                        cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    success = true;
                    break;
                // Unknown groups return the superclass result directly, while a position of -1
                // skips the switch and reaches the final superclass call.
                default:
                    return super.onContextItemSelected(item);
            }

        }
        return success || super.onContextItemSelected(item);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Precedence: the saved preference, then the local playlist's order, then the service's order,
     * then SEQUENTIAL. A saved value that is not an enum name throws from valueOf.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode;
        String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        if (saved != null) {
            mode = Playlist.PlaylistOrder.valueOf(saved);
        } else if (playlist != null) {
            mode = playlist.order;
        } else if (audioService != null) {
            mode = audioService.getPlaylistOrder();
        } else {
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, which may be
     * different objects, then persists it with commit, which writes synchronously, and shows the
     * message if one is given.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setPlaylistMode: updates the service and the local playlist, persists the mode under
     * REPEAT_MODE and toasts a non-empty description; null descriptions from the options menu stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String repeatDescr) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (repeatDescr != null && repeatDescr.length() > 0) {
            showToast(repeatDescr);
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single cached toast gets the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Explains why the setting is needed and, on OK, opens the system "modify system settings"
     * screen for this package with request code 50; onActivityResult continues the pending request
     * once the user returns.
     */
    private void handleWriteSettingsPermission(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingItemIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zentetix.maro2107"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * -1 means derive the text colour from the toolbar theme's control colour; any other value is
     * used directly. The play, pause and stop icons are tinted with SRC_IN, which keeps their
     * shape and replaces their colour, and the title and time text take the same colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, resId));
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, resId), textColor);

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

        ImageView stopImg = (ImageView) findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * phone service for ringtones; each failure shows its own toast. On success it passes the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int pos, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent;
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (!hasPhoneService()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both OK and Cancel; dismissing by back or an outside touch goes to the
     * cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alertDialogBuilder.create().show();
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether or not audio is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService
                .getPlaylist());
    }

    /**
     * Pause is shown, and play hidden, only when playback is active on this playlist; the hidden
     * button is GONE so the other takes its place.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isCurrentPlaylistPlaying()) {
            // something is playing
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(GONE);
            } else {
                playButton.setVisibility(VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(VISIBLE);
            } else {
                pauseButton.setVisibility(GONE);
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * If the refresh item exists the spinner replaces it now; if not, refreshInProgress records
     * the debt and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * Moves the cursor, reads the item through the list adapter, which must be a PlaylistAdapter
     * on an existing recyclerView, and sends the play action for that index. Clearing
     * trackTitleView makes updateNowPlayingUi fetch the title again; if the service is not bound
     * yet the play intent is also used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds an empty playlist carrying folder, order, repeat mode and owner class, hands it to
     * the manager through its static setter, then starts the EXPAND action with the resource array
     * ids and asks for the result to be saved afterwards. The PLAYLIST_EXPANDED broadcast later
     * installs the result and hides the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.zentetix.maro2107.Radio189197.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio189197_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.folder = "Radio189197/radio_playlist_673157_657151_189197";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        expander.ownerClassName = getClass().getName();
        Radio189197_PlaylistManager
                .setPlaylist(expander.build());
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio189197_track_files);
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio189197_track_titles);
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio189197_track_descriptions);
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio189197_track_types);
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
                        "Radio189197_playlist.json");
        expandIntent
                .putExtra(
                        "com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate "getting track info"
     * progress; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface, int which) {
                                // Both the OK button and cancel clear showingTrackInfo, so a later
                                // save does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                // Cancelling the progress dialog stops the fetch, drops the
                                // pending item and removes the dialog so it is created fresh next
                                // time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(3);
                                }

                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 each section (title, artist, album, year, Shoutcast, description) fills its
     * text and is made visible only when its value is non-empty, and is hidden with GONE
     * otherwise; a missing title falls back to track_has_no_title. For dialog 3 preparing the
     * dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(GONE);
                    }
                }

                final View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling immediately would act on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Live items get a Shoutcast fetch unless their uri matches lastBadHtml, in which case
            // empty info is shown at once. Stored tracks use AssetInfoTask for assets, opening the
            // file under the playlist folder when one is set, for example folder "f" and uri
            // "a.mp3" give "f/a.mp3", and RemoteInfoTask otherwise.
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        ItemInfoTask itemTask = new ItemInfoTask(new Radio189197ShoutcastCallback(this, audioItem));
                        trackInfoTask = itemTask;
                        itemTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    Radio189197TrackInfoDialogListener observer = new Radio189197TrackInfoDialogListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(observer);
                        trackInfoTask = assetTask;

                        try {
                            String uri = audioItem.uri;
                            final String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = (new StringBuilder()).append(folder).append("/")
                                        .append(uri).toString();
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets()
                                    .openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio189197ShowTrackInfoRunnable(this, audioItem));
                            }

                        }

                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(observer);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after it was cleared before the dialog
                // prepared, an error runnable is posted instead.
                handler.post(new Radio189197TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen: if the permission is now granted and
     * a request is pending, the storage-permission step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingItemIndex != -1) {
                        handleSoundPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runtime WRITE_SETTINGS exists from Android M on; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean write;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        } else {
            write = true;
        }

        return write;
    }

    /**
     * Order matters: the radio_controls layout is inflated into the stub before the buttons are
     * looked up, and state is restored before the playlist decision so showingTrackInfo and
     * playlistIsExpandable are known. When the manager is idle, an expandable playlist is loaded
     * through it and any other playlist is built synchronously from resources; when it is busy,
     * only the flags and the spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio189197_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // failed to inflate custom music controls
                stub.setVisibility(GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean hasTrackInfo = false;

        if (savedInstanceState != null) {
            // A restored open dialog or a restored pending fetch both mark track info as in
            // progress, which later forces a 0 max age on the playlist load.
            hasTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-start track 0.
        needsInitialLoad = savedInstanceState == null;

        if (!Radio189197_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist
                    .isExpandable(this,
                            R.array.Radio189197_track_types,
                            R.array.Radio189197_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // One day as the maximum age normally; 0 while restoring track info.
                startPlaylistLoad(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // no dynamic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio189197/radio_playlist_673157_657151_189197";
                expander = expander.withResources(this,
                        R.array.Radio189197_track_files,
                        R.array.Radio189197_track_titles,
                        R.array.Radio189197_track_descriptions,
                        R.array.Radio189197_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Radio189197_track_types,
                                R.array.Radio189197_track_files);
            }

            // The playlist manager is already working; if it is expanding, the spinner is shown,
            // deferred until the menu exists if need be.
            if (Radio189197_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and owes the refresh
     * spinner if a refresh started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink, cancels any info fetch and drops the service reference, so later callbacks
     * see null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's current title, unless it is the no_track text, plus the current
     * item's uri; without a service track it describes the local current item, and with no text at
     * all it falls back to "listening to" the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        text);
                startActivity(intent);

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                consumed = true;
                break;
            // Saves the scroll position before the playlist is replaced so refreshList can restore
            // it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause, so they persist even when
     * onSaveInstanceState does not run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed in handleSoundPermission; when the
     * permission is granted the pending index is applied, and the pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to the activity, an EXPANDED status triggers a new expansion and a SAVED status
     * reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio189197_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's live scroll offset is read here so the reopened dialog returns to the same
     * place; every other field is written as is, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action, unless a bind is done or already in flight, then registers the
     * audio, ringtone and playlist-manager receivers. The null checks prevent double registration,
     * because onStop unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * The playlist travels through the manager's static setter, not the intent; only the file name
     * goes in the extras.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.zentetix.maro2107.Radio189197.PlaylistManager.action.SAVE", null, this, Radio189197_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189197_playlist.json");
        Radio189197_PlaylistManager.setPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds, unregisters all three receivers and drops cached views. Hiding the spinner
     * clears refreshInProgress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio189197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A swatch colour of -1 keeps the existing background; the body text colour is always applied
     * and is itself -1 when the theme colour should be used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
                                        int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Also records the title in statusText so it survives recreation and can be compared against
     * no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved first-visible index, 0 by default. The initial auto-start happens here if the service
     * connected before the playlist arrived.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_radio189197);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter)
                            .setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist
                        .isSameAs(audioService
                                .getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, together with the player
     * state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which playTrack and onStop arrange, and the one-second progress loop
     * starts only while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track position when it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is a different version of the same playlist, the current
        // track is carried over: the service's index is kept if it still matches the playing item,
        // otherwise the playing item is searched for in the new playlist by item and then by uri.
        // If the service holds an unrelated playlist, the method returns and leaves the service
        // alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem
                            .isSameTrack(
                                    servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that stays -1, or that is out of range, leaves the new playlist's
                    // cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService
                        .getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and playback state: it
     * clears the complete flag on entries not kept or whose file is missing, downloads queued
     * cacheable items when auto-download is on, resets PLAYING or STREAMING markers on non-current
     * items to STOPPED, and marks the current item STREAMING, PLAYING or PAUSED. It returns
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class SyncCacheTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Radio189197 activity;

        SyncCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            if (activity.playlist == null || activity.audioCacheService == null) {
                changed = false;
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                    changed = false;
                }
            } else {
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    // For a different playlist an empty item is used, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    boolean itemsChanged = false;
                    int index = 0;
                    do {
                        // Cancellation is checked before every item so a cancel from onStop ends
                        // the loop early.
                        if (index >= count || isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                // A cached entry loses its complete flag when keepCached is off,
                                // or when keepCached is on but the file is gone; for example,
                                // keepCached on with the file present leaves the entry as it is.
                                if (cacheItem.cached && (!keepCached || !activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive())
                                        activity.audioCacheService.download(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            if (samePlaylist && isCurrent)
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                        }
                        index++;
                    } while (true);
                    changed = itemsChanged;
                } else {
                    int count = activity.playlist.size();
                    boolean itemsChanged = false;
                    int index = 0;
                    do {
                        if (index >= count || isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri) && activity.audioCacheService.getItem(uri).cached && (!keepCached || !activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                itemsChanged = true;
                            }
                        }
                        index++;
                    } while (true);
                    changed = itemsChanged;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the saved
         * repeat mode and order, sync it into the service and rebuild the list; only a load saves
         * it again and restarts the blink for a paused player, and only an expansion hides the
         * spinner.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old local one; the service is updated again only if it had no playlist
                // or the same one.
                boolean sendToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio189197_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()
                                && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sendToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist expandedPlaylist = Radio189197_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zentetix.maro2107.Radio189197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING needs handling, which
                // hides the refresh spinner so it does not spin forever.
                String statusName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; state changes drive the
     * buttons, time, blink and title, and each state change redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
                    intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrentView != null) {
                                    blinkController.stop();
                                    timeCurrentView.setVisibility(VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // A now-playing update that arrives after a stop is replaced with an empty
                        // title so a finished stream's text does not linger; empty text shows
                        // no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                        setTrackTitle(text);
                    } else {
                        setTrackTitle(getString(R.string.no_track));
                    }
                } else if (!"com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title line.
                    String message = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
