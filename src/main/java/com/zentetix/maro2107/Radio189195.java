/*
 * Drives a radio-style audio screen that shows a playlist in a RecyclerView. It binds to
 * AudioService for playback and turns play, pause, stop, previous and next taps into intents for
 * that service. The playlist is either built straight from resource arrays in onCreate or, when
 * those resources are expandable, loaded or expanded by Radio189195_PlaylistManager, which answers
 * through broadcasts that PlaylistManagerReceiver turns into refreshList and syncServicePlaylist
 * calls. AudioServiceReceiver updates the title, time text, play/pause buttons and pause blink
 * from service broadcasts, but only while the service plays this activity's playlist. Shuffle and
 * repeat live in a shared preferences file and are copied onto both the activity's and the
 * service's playlist. Receivers are registered in onStart and unregistered in onStop.
 */
package com.zentetix.maro2107;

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
 * Registered as the click listener for play, pause and stop in onCreate, and passed as this to the
 * PlaylistAdapter constructor, so each row reports taps and context menus back here with its
 * position.
 */
public class Radio189195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate reads the default display's rotation, and stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle; onSaveInstanceState keeps it so onCreate can restore the
     * title after recreation, and AudioServiceReceiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set when the binding connects and cleared in onDestroy; it is null until the first
     * connection, so each use is guarded directly or sits behind isPlayingCurrentPlaylist, which
     * checks it.
     */
    private AudioService audioService;
    /**
     * Bound from onStart, and from playTrack when not yet bound; onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be a ServiceBinder whose service reference yields the AudioService;
            // any other binder throws ClassCastException here. The null checks that follow allow
            // the reference to yield null.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            // Once bound, playTrack refreshes the display directly instead of binding again, and
            // onStop knows it has to unbind.
            serviceBound = true;
            isTimeTextEnabled();
            // The service may already be playing when the activity binds, so title, time and
            // buttons are synced now rather than at the next broadcast.
            Radio189195.this.updateNowPlaying();
            // Binding produces no Paused broadcast, so the blinking time text that
            // AudioServiceReceiver starts on Paused is started here as well.
            if (audioService != null && Radio189195.this.isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            if (Radio189195.this.playlist != null && audioService != null) {
                // Reconciles the two playlists. A non-empty service playlist that isSameAs the
                // activity's replaces the activity's copy, so both sides share one object with the
                // service's current index and state; a missing or empty service playlist is
                // replaced with the activity's. A non-empty service playlist that differs is left
                // alone, keeping whatever the service is playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio189195.this.playlist.isSameAs(servicePlaylist)) {
                        Radio189195.this.playlist = servicePlaylist;
                        // Player type 3 is the value this activity sets each time it hands a
                        // playlist to the service, and the one it sends as the PLAYER_TYPE extra
                        // in onStart and in the play click.
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so auto-play is switched off.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is pointed at the shared instance so the rows show the
                        // service's current track.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio189195.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // needsRefresh is true only after a fresh creation. Whichever of this callback and
                // refreshList first sees both a playlist and the service starts track 0 if the
                // service is stopped, or in the paused case the condition tests, and then clears
                // the flag so later reconnects do not restart playback.
                if (needsRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its old reference, and onStart binds
            // again only when neither serviceBound nor serviceStarting is set.
            serviceBound = false;
        }
    };
    /**
     * Set by cacheServiceConnection. cacheFileExists, CacheRefreshTask and the download, cancel,
     * reset and delete context actions use it; download and delete fall back to intents sent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            Radio189195.this.cacheBound = true;
            // On connection the service loads this activity's cache records from the named data
            // file.
            audioCacheService.loadCache("Radio189195_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio189195.this.cacheBound = false;
            Radio189195.this.audioCacheManager = null;
            isCacheEnabled();
        }
    };
    private boolean cacheBound;
    private AudioCacheManager audioCacheManager;
    /**
     * Each tick flips timeCurrentText between visible and invisible, so the elapsed time flashes
     * while the timer runs. The timer is started when the service pauses on this playlist and is
     * stopped, with the text forced visible, on Stopped, Preparing and Playing broadcasts;
     * onDestroy also stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    /**
     * Visibility to apply on the next tick; it starts as invisible and is inverted after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * onStop cancels it and clears the reference.
     */
    private CacheRefreshTask cacheTask;
    private ImageButton playButton;
    private ImageButton stopButton;
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and not cleared when the connection arrives. onStop unbinds if
     * either flag is set, and onStart does not issue a second bind while one is pending.
     */
    private boolean serviceStarting = false;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so runnables that showTrackInfo and
     * onPrepareDialog post to it run where views and dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Shows the elapsed time once, then reschedules itself every second only while the service
     * reports isPlaying, so the chain ends by itself after pause or stop. A position of -1 shows
     * as 0:00 and any other value goes through TimeFormatter.format. It posts on the seek bar when
     * one has been found, otherwise on the time text view.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio189195.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio189195.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateTimeRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                    return;
                }
                isTimeTextEnabled();
                position = audioService.getPosition();
                if (position != -1) {
                    Radio189195.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio189195.this.setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentText.postDelayed(updateTimeRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    /**
     * Created in onCreate; playTrack, onClick and the receivers read its adapter without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Drives the list; refreshList scrolls it to the saved row and savePlaylistState reads its
     * first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept by onCreateOptionsMenu only when needRefreshAction is set; null
     * before the menu exists or when refresh has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu applies it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the resource playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track resources. It decides whether the playlist goes
     * through Radio189195_PlaylistManager, whether onStop saves it and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; consumed once by refreshList or the service
     * connection to start track 0.
     */
    private boolean needsRefresh;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * App name resource id, resolved in onCreate while still -1; the share actions use it for
     * their fallback text.
     */
    int appBrand = -1;
    /**
     * Ringtone request carried across the rationale dialog, the permission request and the
     * write-settings screen. -1 in both fields means nothing is pending, and each outcome resets
     * them to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingPosition = -1;
    /**
     * Replaced in onStart by the play mode read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so repeated shuffle or repeat taps replace the text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Foreground colours for the controls; applyThemeColors overwrites both once the theme or the
     * toolbar swatch is known.
     */
    private int themeColor = -536870913;
    private int themeColorAlt = -536870913;
    /**
     * Share entry in the row context menu and share action in the options menu; when a flag is
     * false its entry is not added or is removed.
     */
    private boolean showShareContextItem = true;
    private boolean showShareMenu = true;

    /**
     * True while track info dialog 2 is meant to be shown. Its OK button or cancel clears it, and
     * it is saved so onCreate knows a dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text; saved from the live scroll view while the dialog shows
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated once in onCreateDialog(2) and filled by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info strings written by showTrackInfo, saved and restored through the instance bundle,
     * and read by onPrepareDialog; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * Item whose info is being fetched while progress dialog 3 is shown; saved as a Parcelable so
     * onPrepareDialog(3) can start the fetch again after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is visible to the main thread. isNewBadHtml lets a live
     * item's info be fetched only when its uri differs from this value.
     */
    volatile String lastBadHtml;

    /**
     * The activity's playlist; it may be replaced by the service's instance on connection, or by a
     * playlist loaded or expanded by Radio189195_PlaylistManager.
     */
    private Playlist playlist;
    /**
     * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those groups.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;

    /**
     * Static entry points that take the activity explicitly, for code that holds an activity
     * reference and needs its private track-info state.
     */
    static void showTrackInfo(Radio189195 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    static void clearPendingTrackInfoItem(Radio189195 radio) { radio.gettingTrackItem = null; }
    static void clearTrackInfoTask(Radio189195 radio) { radio.trackInfoTask = null; }
    static void resetTrackInfoScrollY(Radio189195 radio) { radio.trackInfoScrollY = 0; }

    /**
     * Fixed feature switches: no seek bar, time text and now-playing text shown, no caching, and
     * repeat off by default. isCacheEnabled feeds setAutoPlay, and getRepeatMode supplies the
     * fallback in PlaylistManagerReceiver when no REPEAT_MODE is saved.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text for an item: the title, then the non-empty album, artist and year in
     * parentheses, then the uri if the item has one. For title Song, no album, artist Band, year
     * 1999 and uri a.mp3 the inner text is Song (Band, 1999) a.mp3. Without a title only a
     * non-empty uri is used, and a null item gives empty inner text. The result is always wrapped
     * by the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String output = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                output = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between the parts present, so any subset works; album and year
                // alone give (Album, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithDetails = output + " (";
                    if (hasAlbum) {
                        titleWithDetails += album;
                        if (hasArtist) {
                            titleWithDetails += ", " + artist;
                        }
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        titleWithDetails += artist;
                        if (hasYear) {
                            titleWithDetails += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleWithDetails += year;
                    }

                    titleWithDetails += ")";
                    output = titleWithDetails;
                }

                if (item.hasUri()) {
                    if (output.length() > 0) {
                        output += " ";
                    }
                    output += item.uri;
                }
            }
            else {
                // Untitled items fall back to the bare uri, without the details in parentheses.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    output = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, output);
    }

    /**
     * Below API level M writing system settings needs no runtime grant, so true is returned; from
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of the ringtone chain, reached once writing system settings is allowed. type is
     * 1, 2 or 3 for ringtone, notification or alarm, and doubles as the permission request code so
     * onRequestPermissionsResult can tell which sound to set. The request is stored first because
     * the dialog and the permission result read it back from the fields.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        // Without storage permission it asks for it, showing an explanation dialog first when the
        // system says a rationale is due; with permission it sets the sound at once and clears the
        // pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals type at this point, so the request
                                // code still names the sound type.
                                ActivityCompat.requestPermissions(Radio189195.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            // Any other button value is treated like a refusal and drops the
                            // pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the 1, 2, 3 codes to RingtoneManager types; an unknown code sets nothing but
            // still clears the pending request.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * First step of the chain when writing system settings is not allowed. After confirmation it
     * opens the system screen for this app with request code 50; onActivityResult then rechecks
     * the permission and continues with requestRingtonePermission using the stored type and
     * position.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zentetix.maro2107"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks Radio189195_PlaylistManager to load the saved JSON playlist, passing maxAge in
     * milliseconds as the max-age extra; onCreate passes one day, or 0 while restoring track info,
     * and onRestart passes one day. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189195.PlaylistManager.action.LOAD", null, this, Radio189195_PlaylistManager.class);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189195_playlist.json");
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pause button shows only when playback is running and the service holds this activity's
     * playlist. For example, while the service plays another screen's playlist the play button is
     * shown even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = !playing || !isPlayingCurrentPlaylist() ? false : true;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when info arrives. It clears the fetch state, then posts the UI work to handler so
     * the dialogs are changed on the main thread: the progress dialog is removed and dialog 2
     * shown, whose onPrepareDialog reads the fields set here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String metadataLine = null;
                    removeDialog(3);
                    // A null info or the shared empty instance means there is no live data, so the
                    // title is the item title alone and the stats section stays empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        String nowPlayingText;
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            nowPlayingText = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            nowPlayingText = item.title;
                        }
                        trackInfoTitle = nowPlayingText;
                        StringBuilder sb = new StringBuilder();
                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        if (info.online != 0) {
                            metadataLine = getString(R.string.metadata_status_online);
                        } else {
                            metadataLine = getString(R.string.metadata_status_offline);
                        }
                        sb = sb.append(metadataLine).append(lineEnd);
                        metadataLine = getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        sb = sb.append(metadataLine).append(lineEnd);
                        metadataLine = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        sb = sb.append(metadataLine).append(lineEnd);
                        metadataLine = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        sb = sb.append(metadataLine).append(lineEnd);
                        trackInfoShoutcast = sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are not provided here, so they are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new. onPrepareDialog(3) fetches live info only when this is true and
     * otherwise shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise checks for a
     * file at the path the service assigns to the uri.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Applies the order to both the activity's and the service's playlist, which may be the same
     * object, and stores its enum name under PLAYLIST_MODE in the shared file that
     * getPlaylistMode, expandPlaylist and onCreate read. commit writes synchronously. A null or
     * empty message, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.order = mode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity playlist's
     * field is set, and the enum name stored under REPEAT_MODE is parsed back with valueOf by
     * onClick, expandPlaylist, onCreate and PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the Toast once with empty text and reuses it, setting the new text before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * defaultColor -1 means take the control colour of the theme named by the toolbar_theme
     * attribute; any other value, such as the swatch text colour, is used directly. If the
     * attribute resolves to 0 in the -1 case, themeColor keeps its previous value. themeColorAlt
     * starts as themeColor and is then taken from getAccentColor with themeColor as its fallback
     * argument. Play, pause and stop icons are tinted with SRC_IN, and the title and time text are
     * recoloured.
     */
    private void applyThemeColors(int defaultColor) {
        int themeId;

        if (defaultColor == -1) {
            // Get the theme color
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, themeId));
            }
        } else {
            themeColor = defaultColor;
        }

        themeColorAlt = themeColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, themeId), themeColor);
        }

        ImageView view = (ImageView)this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        view = (ImageView)this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ringtoneType is a RingtoneManager constant here, not one of the 1 to 3 codes. Checks run in
     * order: external storage mounted, a playlist, a valid item, not a live stream, and for
     * TYPE_RINGTONE a device with telephony; each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back
     * through broadcasts that SetRingtoneReceiver receives.
     */
    private void setRingtone(int position, int ringtoneType) {
        String ringtoneTypeName;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; a layout without time_current makes this a no-op.
     */
    private void setTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * The current index is set on the activity playlist before the service receives it, so the
     * service starts at the tapped row. The adapter item confirms the position; with no item or no
     * service nothing is sent, though the index has already moved. The play intent goes through
     * startService, so playback keeps going after the activity unbinds.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying read the title from the
            // service again, since it sets the title only while this view is null.
            trackTitleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // display once it connects.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Radio189195_PlaylistManager. The
     * expander sets folder, order, saved repeat mode and owner but no resources; the manager gets
     * the resource ids as extras and the built playlist through setCurrentPlaylist, and is asked
     * to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio189195_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio189195/radio_playlist_673157_657151_189195";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistMode();
        // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant, so
        // only enum names may be stored under REPEAT_MODE.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        expander.ownerClassName = getClass().getName();
        Radio189195_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189195_track_files);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189195_track_titles);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189195_track_descriptions);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189195_track_types);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189195_playlist.json");
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the listIndex that savePlaylistState saved in the activity's own preferences, or 0 when none
     * is saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            SharedPreferences preferences;
            int listIndex;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio189195));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start after a fresh creation: a stopped service starts track 0, a paused one only
            // when it holds a different playlist, and a playing one is left alone. needsRefresh is
            // cleared in every case, so this runs once.
            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    if (!isSamePlaylist) {
                        playTrack(0);
                    }
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Prefers the saved PLAYLIST_MODE name, then the activity playlist's order, then the
     * service's, then SEQUENTIAL. A saved name that is not a PlaylistOrder constant makes valueOf
     * throw.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder mode = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, saving NO_POSITION (for example with an empty list) as
     * 0, plus the playlist's player state name and current index, in the activity's own
     * preferences. Nothing is saved before onCreate creates the layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSameAs decides.
     * Receivers, buttons and the previous/next keys use it to react only to playback of this
     * activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSame = false;
        if (audioService != null && playlist != null) {
            isSame = playlist.isSameAs(audioService.getPlaylist());
        }
        return isSame;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony; when the TelephonyManager is
     * unavailable the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * With the menu item present the spinner replaces its action view at once; before
     * onCreateOptionsMenu has run, for example when called from onCreate, the request is
     * remembered in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also clears the remembered request, so a later menu creation does not show a spinner that is
     * no longer wanted.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this activity's playlist. With a track, the title is
     * read only while the cached title view is null, the time is shown with -1 as 0:00, and the
     * one-second ticker is scheduled while playing; without a track the time resets to 0:00. The
     * buttons follow isPlaying in both cases.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            int position;
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentText != null) {
                    timeCurrentText.postDelayed(updateTimeRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist before the SAVE request, since
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189195.PlaylistManager.action.SAVE", null, this, Radio189195_PlaylistManager.class);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189195_playlist.json");
        Radio189195_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the service a newly loaded playlist without losing its place. Both callers assign
     * playlist to newPlaylist first, so the isEqualTo test compares the service's playlist with
     * the new one. A service playlist that is neither equal nor isSameAs is kept and nothing
     * changes. Otherwise the service's index is kept when it still points at the service's current
     * item, else the item is found in the new playlist by item, then by uri. The player state is
     * copied before installing; with no service playlist the new one is installed directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is -1 while it plays b.mp3; indexOf finds
                    // nothing, indexOfUri finds b.mp3 at 2, and the new playlist's current index
                    // becomes 2. An index still -1 is not valid and leaves the new playlist's
                    // index unchanged.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
     * Each entry uses its group id for the action and its item id for the row position, which
     * onContextItemSelected decodes. Track info (group 6) is offered only for an existing item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareContextItem) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screens' class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the static checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is rechecked
     * directly rather than read from resultCode: if writing settings is still not allowed the
     * pending request is dropped, and if it is allowed and a request is pending the chain moves on
     * to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            } else if (pendingRingtoneType != -1 && pendingPosition != -1) {
                requestRingtonePermission(pendingRingtoneType, pendingPosition);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity playlist to the service and plays its current index, or 0
            // without a playlist; while the service is unbound the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading
                // preferences rather than the playlist, so the cycle continues even with no
                // playlist loaded.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 goes straight to the
     * superclass. Each listed group returns true even when its feature flag is off, so the
     * selection is not passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 start the ringtone chain with their own number as the type:
                // straight to the storage step when settings can be written, otherwise through the
                // write-settings screen first.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                // Share builds the text from the item and falls back to listening_to with the app
                // name when that text is empty.
                case 4:
                    if (showShareContextItem) {
                        Intent intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);
                                String contextText = text;
                                if (text.length() == 0) {
                                    contextText = getString(R.string.listening_to, AppInfo.getAppName(this, appBrand));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, contextText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Track info only records the item and shows progress dialog 3; onPrepareDialog(3)
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Groups 11 and 12 queue a download of a cacheable, non-live item, with auto-play
                // on for 11 and off for 12; without a bound cache service the request goes to
                // AudioCacheService as an intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service and has no intent fallback.
                case 13:
                    if (!(playlist == null || audioCacheService == null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(position);
                    handled = true;
                    break;
                case 15:
                    playTrack(position);
                    handled = true;
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service is playing.
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // Resets playback progress: for the service's current track the player is reset
                // and the cached progress zeroed; for any other row only the cached progress is
                // zeroed, which needs the cache service. The list redraws when something changed.
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean refresh;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file, through an intent when the cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfoFromBundle;
        boolean checkStale;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio189195_activity_title);
        // The radio controls layout is inflated into the stub, and the stub is hidden if inflation
        // returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Nothing checks this for null here or in later uses, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appBrand == -1) {
            appBrand = AppInfo.getAppNameResId(this);
        }
        gettingTrackInfoFromBundle = false;
        // Restores the track info state, status text and menu flags saved by onSaveInstanceState;
        // the keys must match exactly, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                gettingTrackInfoFromBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh creation may start playback on its own.
        needsRefresh = savedInstanceState == null;
        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // one-day limit, or 0 while a track info dialog or fetch is being restored; a
        // non-expandable one is built straight from the resource arrays and shown.
        if (!Radio189195_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio189195_track_types, R.array.Radio189195_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || gettingTrackInfoFromBundle) {
                    checkStale = false;
                } else {
                    checkStale = true;
                }
                loadPlaylist(checkStale ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio189195/radio_playlist_673157_657151_189195";
                expander = expander.withResources(this, R.array.Radio189195_track_files, R.array.Radio189195_track_titles, R.array.Radio189195_track_descriptions, R.array.Radio189195_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy its result arrives later through PlaylistManagerReceiver;
            // a fresh creation still works out whether refresh is offered, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio189195_track_types, R.array.Radio189195_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            if (Radio189195_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get current display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current rotation; -1 remains when no display is returned. The colours applied
        // next come from the theme and are replaced once onToolbarSwatchReady supplies swatch
        // colours.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the default colors
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. The framework creates each once and calls onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The content view is kept in trackInfoView so onPrepareDialog can fill it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a closed dialog from
                                // being restored after recreation.
                                showingTrackInfo = false;
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share appears as an always-visible action when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops the blink, cancels any fetch and drops references; the service binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's track: listening_to with its title unless that is the no_track
     * placeholder, then its uri. This uses whatever the service holds, even another playlist's
     * track. Without a service track the activity playlist's current item goes through
     * buildNowPlayingText, and an empty result falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appBrand));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it after expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, getResources().getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (heading, divider line and text) shows only when its string is
     * non-empty, and the title falls back to track_has_no_title. For dialog 3 it starts the fetch
     * for gettingTrackItem each time the dialog is prepared, including when the item was restored
     * from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;
        ScrollView scrollView;

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, once the text's height is
                        // known.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live items fetch server info with ItemInfoTask unless their uri equals
                // lastBadHtml, in which case the dialog shows empty info at once.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        ItemInfoTask itemInfoTask = new ItemInfoTask(new Radio189195ShoutcastCallback(this, item));
                        trackInfoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    gettingTrackItem = item;
                    Radio189195TrackInfoDialogListener callback = new Radio189195TrackInfoDialogListener(this, item);

                    // Bundled assets are opened relative to the playlist folder when one is set,
                    // so folder and track.mp3 give folder/track.mp3, and are read with
                    // AssetInfoTask. If opening fails, the fetch state is cleared and the helper
                    // runnable is posted for the item.
                    if (item.isAsset()) {
                        String assetPath;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            assetPath = item.uri;
                            String folder = playlist.folder;
                            if (!(folder == null || "".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio189195ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are fetched from their uri by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without an item, an error runnable is posted instead.
                handler.post(new Radio189195TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification
     * and alarm; a grant sets that sound for pendingPosition. The pending request is cleared for
     * every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Only for expandable playlists: resumes ads, expands again when the manager reports EXPANDED,
     * and reloads the saved file with a one-day limit when it reports SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status;
        if (playlistExpandable) {
            AdManager.resume();
            status = Radio189195_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The track info scroll offset is taken from the live scroll
     * view only while the dialog shows; otherwise the key is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds AudioService with the START action and player type 3 unless a
     * binding exists or is pending (BIND_AUTO_CREATE creates the service if needed), and registers
     * the three receivers that onStop removes. The final updateNowPlaying uses any service
     * reference left from an earlier start; otherwise onServiceConnected refreshes once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and unbinds when bound or still binding. Receivers are unregistered and nulled
     * so onStart registers them again, cached views are dropped so they are looked up afresh, and
     * the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio189195_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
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
     * -1 means no swatch colour and leaves the panel background unchanged; textColor goes to
     * applyThemeColors, where -1 means the theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        View controlsPanel;

        // music controls background
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            controlsPanel = findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }

        // foreground colors
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }



    /**
     * Ignores every broadcast while the service is not playing this activity's playlist, so
     * another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                String extraText;
                int position;
                if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
                    extraText = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
                    intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlayerState name, since valueOf rejects anything
                    // else.
                    switch (AudioService.PlayerState.valueOf(extraText)) {
                        // Stopped resets the time and seek bar, shows play, ends the blink with
                        // the text visible, and blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentText != null) {
                                blinkTimer.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new title and the pause button before audio starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentText != null) {
                                blinkTimer.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Playing goes through updateNowPlaying, which schedules the one-second
                        // ticker again.
                        case Playing:
                            isSeekBarEnabled();
                            isTimeTextEnabled();
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentText != null) {
                                blinkTimer.stop();
                                timeCurrentText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Each state change redraws the rows so they reflect the new state.
                    RecyclerView.Adapter adapter = Radio189195.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra defaults to 0 when missing.
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        isTimeTextEnabled();
                        position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    extraText = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track string; a non-empty text that arrives while
                    // the service is stopped blanks the title unless it already shows no_track.
                    if (extraText == null || extraText.length() == 0) {
                        extraText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            extraText = "";
                    }
                    setTrackTitle(extraText);
                } else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title.
                    extraText = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
                    if (extraText != null) {
                        setTrackTitle(extraText);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with files on disk and with playback,
     * returning a Boolean for whether any record changed. The activity field must be set before
     * execute, because the constructor leaves it null and doInBackground dereferences it.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {
        Radio189195 activity;

        CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean hasChanges;
            AudioCacheService audioCacheService;
            boolean keepCached;
            boolean autoDownload;
            AudioService audioService;
            boolean currentPlaylistIsCurrent;
            AudioItem currentItem;
            int count;
            int index;
            String uri;
            boolean isCurrent;
            CacheItem item;
            boolean hasFile;
            CacheItem.CacheState state;
            hasChanges = false;

            // Work happens only with both a playlist and a bound cache service; otherwise the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    audioCacheService = activity.audioCacheService;
                }
            }
            else {
                keepCached = CacheSettings.keepCached();
                autoDownload = CacheSettings.autoDownload();
                audioService = activity.audioService;
                // With a service, the current item is the service's when it plays this playlist,
                // and AudioItem.empty() otherwise.
                if (audioService != null) {
                    currentPlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = currentPlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (index = 0; index < count; index++) {
                        // Cancellation is checked before each track, so a cancelled task stops
                        // early with the changes made so far.
                        if (isCancelled())
                            break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            uri = track.uri;
                            isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                // A record marked cached is reset to incomplete unless keepCached
                                // is on and the file exists; with keepCached off the file is not
                                // checked and every cached record is reset.
                                if (item.cached) {
                                    hasFile = false;
                                    if (keepCached) {
                                        hasFile = activity.cacheFileExists(uri);
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        hasChanges = true;
                                    }
                                }
                                state = item.state;
                                // With autoDownload on, queued cacheable non-live tracks start
                                // downloading; a record left PLAYING or STREAMING for a track that
                                // is not current is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(currentPlaylistIsCurrent && isCurrent)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (currentPlaylistIsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-file check runs.
                    count = activity.playlist.size();
                    for (index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    hasFile = false;
                                    if (keepCached) {
                                        hasFile = activity.cacheFileExists(uri);
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist gets the saved repeat mode,
     * defaulting to getRepeatMode, and the current order, is synced into the service and shown;
     * the service is also handed the playlist directly when it has none or holds one isSameAs the
     * previous activity playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean notifyService = false;
            Playlist loadedPlaylist;
            PlaylistStatus status = null;

            // notifyService is decided against the playlist before it is replaced: false with no
            // service or when the service holds a different playlist.
            if ("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    notifyService = false;
                }
                else {
                    notifyService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", getRepeatMode().name()));
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                loadedPlaylist = Radio189195_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    // The loaded playlist is written back through savePlaylist, now carrying the
                    // current order and repeat mode.
                    refreshList();
                    savePlaylist();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    // The display and blink are refreshed because the service may already be
                    // paused on the newly shown playlist.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused &&
                            blinkTimer != null) {
                        blinkTimer.start();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load but without saving here, since expandPlaylist already asks the
                // manager to save after expanding; the spinner is hidden whether or not a playlist
                // came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    notifyService = false;
                }
                else {
                    notifyService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", getRepeatMode().name()));
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                loadedPlaylist = Radio189195_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
            } else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zentetix.maro2107.Radio189195.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, to stop the spinner; a non-null STATUS
                // extra must be a PlaylistStatus name.
                String statusName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
