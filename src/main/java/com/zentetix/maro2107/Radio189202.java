/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it intents. The playlist is built from resource arrays or, when those are expandable,
 * loaded, expanded and saved by Radio189202_PlaylistManager, whose results return as broadcasts to
 * PlaylistManagerReceiver through a static current-playlist slot. The playlist field is the shared
 * state: manager broadcasts replace it, the service connection may adopt the service's matching
 * instance, and each play request pushes it to the service. The binding and the receivers
 * registered in onStart last only until onStop. Track details load through background tasks behind
 * two managed dialogs.
 */
package com.zentetix.maro2107;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is also the click listener for every transport and mode button. It is passed three
 * times to PlaylistAdapter, which calls back onItemClick for a tapped row and
 * onCreateItemContextMenu for a long-pressed one. Menu choices then return through
 * onContextItemSelected with the row position as the item id.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class Radio189202 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Both are set in onCreate. savePlaylistState reads the first fully visible row through the
     * layout manager, and refreshPlaylistAdapter scrolls back to that row through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean sFirstRun = true;

    /**
     * Decides where the playlist comes from. True sends it through the playlist manager (load,
     * expand, save) and also gates the save in onStop and the reload in onRestart; false builds it
     * directly from resource arrays in onCreate. It is kept in the saved bundle because onCreate
     * does not recompute it on recreation while the manager is busy.
     */
    private boolean playlistIsExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls for a configuration
     * change, and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * True only for a fresh launch with no saved bundle. It is consumed once, by
     * onServiceConnected or refreshPlaylistAdapter, whichever first finds both a playlist and a
     * service. That call plays track 0 if the service is stopped, or paused on a different
     * playlist, and then clears the flag either way.
     */
    private boolean pendingAutoPlay;

    /**
     * The refresh item exists only after onCreateOptionsMenu, yet onCreate or a manager broadcast
     * can request a spinner earlier. showRefreshProgress then sets startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancel. It is saved so
     * that a recreated activity loads the playlist with no age limit and knows to capture the
     * dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and showTrackInfo resets it to 0 for each newly opened track.
     */
    int trackInfoScrollY;
    /**
     * Inflated once per managed dialog in onCreateDialog and filled on every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Text for the info dialog, filled by setTrackInfo and persisted across recreation. For every
     * row except the title, a null or empty value hides that row's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;

    /**
     * Multi-line station status built from shoutcast data, or empty when there is none.
     */
    String trackInfoShoutcast;
    /**
     * Item whose details are being fetched. A non-null value in the saved bundle means a fetch was
     * running; the framework restores the progress dialog, and onPrepareDialog starts a new task
     * for the item.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live item whose uri equals this value is not queried for shoutcast data; onPrepareDialog
     * shows empty station info for it instead. The value survives recreation through the saved
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists, because only
     * those can be re-expanded through the manager.
     */
    private boolean needRefreshAction;

    /**
     * The list shown on screen and the one handed to the service. onServiceConnected and the
     * playlist manager receiver are the places that replace the instance.
     */
    private Playlist playlist;

    /**
     * Last text written through setTrackTitle. It is kept even when the title view is missing so
     * it can be saved and restored, and several checks compare it with the no_track string.
     */
    private String statusText;
    /**
     * Views are looked up lazily and cached. onStop drops trackTitleView and seekBar so they are
     * looked up again, and updateNowPlayingUi writes the title only while trackTitleView is null.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. After onStop it
     * therefore still refers to the earlier service until a new connection arrives, and every use
     * checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache service state set by cacheServiceConnection. On connect, the service loads its state
     * from CACHE_FILENAME.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheStatusTask cacheStatusTask;
    private AudioCacheManager cacheManager;
    private static final String CACHE_FILENAME = "Radio189202_cache.dat";

    /**
     * Resolved in onCreate and, if still null, again in updatePlayPauseButtons. A layout without a
     * button simply leaves the field null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 marks the id as not yet resolved. onCreate resolves it once through AppInfo, and the
     * share actions use it for the fallback "listening to" text.
     */
    int appNameResId = -1;

    /**
     * Named preferences that hold the repeat and shuffle choices. The list position, player state
     * and current track go to the activity's own getPreferences store instead.
     */
    private static final String SHARED_PREFS_NAME = "com.zentetix.maro2107.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Maximum playlist age passed to the manager on a normal load: one day.
     */
    private static final long EXPIRE_TIME = DateUtils.DAY_IN_MILLIS;
    /**
     * Passed instead of EXPIRE_TIME when track info is showing or being fetched during recreation.
     */
    private static final long NO_EXPIRE_TIME = 0;

    /**
     * The file the manager loads and saves, and the asset folder given to the playlist expander.
     * playlist.folder later prefixes asset paths when track info is read.
     */
    private static final String PLAYLIST_FILENAME = "Radio189202_playlist.json";
    private static final String PLAYLIST_FOLDER = "Radio189202/radio_playlist_673157_657151_189202";

    /**
     * Keys for the saved-instance bundle; onSaveInstanceState writes each pair and onCreate reads
     * it back.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_VISIBLE = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Actions the playlist manager service is started with. Its replies come back as the
     * broadcasts registered in onStart.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.zentetix.maro2107.Radio189202.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE_PLAYLIST =
            "com.zentetix.maro2107.Radio189202.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND_PLAYLIST =
            "com.zentetix.maro2107.Radio189202.PlaylistManager.action.EXPAND";

    /**
     * Each code names the sound type to set and also serves as the runtime-permission request
     * code, so onRequestPermissionsResult can tell which kind of sound was asked for.
     */
    private static final int SET_AS_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int SET_AS_ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group to choose the action and
     * reads the track position from the item id.
     */
    private static final int GROUP_SET_AS_RINGTONE = 1;
    private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_CACHE = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_CACHING = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_CANCEL_PLAYING = 16;
    private static final int GROUP_CANCEL_STREAMING = 17;
    private static final int GROUP_STOP_STREAM = 18;
    private static final int GROUP_DELETE_CACHED = 19;

    /**
     * Player type sent to AudioService, both as a field and as an intent extra, where this
     * activity starts or configures playback.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * -1 means no request is waiting. Both fields are set before the write-settings screen or the
     * permission prompt and used when the result comes back, and each path that ends the request
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Screen rotation, recorded in onCreate when the default display is available.
     */
    private int displayRotation = -1;

    /**
     * onCreate replaces these initial values through applyThemeColors, and they are replaced again
     * when the toolbar swatch arrives.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. With the values set here, only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. Checking both stops onStart from binding twice while a connection is pending and
     * lets onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Phase of the blinking time display, flipped on each blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so posted runnables run there. Track-info
     * callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    // toggles the visibility of the time display on every tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until setTimeText has found the time view.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the time display once a second and reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop. A position of -1 means none is
     * available and shows "0:00". With a seek bar, both the bar and the text are updated and the
     * repost goes through the bar; without one, only the text changes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    isLiveMode();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Runs when the bind from onStart or playTrack completes. It records the service, refreshes
     * the now-playing area and starts blinking if the service is paused on this playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder, so the service has to run in the same
            // process.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            isLiveMode();
            updateNowPlayingUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                pauseTimeDisplay();
            }

            // Playlist sync. When the service already holds a non-empty playlist that isSameAs
            // ours, the activity adopts the service's instance so the current index and state
            // match what is playing, and the adapter switches to it. An empty or missing service
            // playlist receives ours instead. A different non-empty playlist is left in place, so
            // isServicePlayingPlaylist stays false and service broadcasts are ignored, unless the
            // autoplay below starts ours.
            if (playlist != null && audioService != null) {
                // make sure playlist state is in sync
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                isCachingEnabled();
                // Fresh-launch example: if the service is stopped, playTrack(0) starts the first
                // station. If the service is paused on this same playlist, nothing is started and
                // the paused state is kept.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. bindRequested stays set, so onStart binds again only after
            // onStop has reset it.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service loads its saved state from CACHE_FILENAME. On disconnect, the
     * cache manager reference is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.loadCache(CACHE_FILENAME);
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheManager = null;
            isCachingEnabled();
        }
    };

    /**
     * Fixed switches for this radio screen: not podcast, live, shows now-playing text, and no
     * caching.
     */
    private static boolean isPodcastMode() {
        return false;
    }

    private static boolean isLiveMode() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * The playlist manager receiver uses this as the default name when no repeat preference is
     * stored.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Used by the track info callbacks.
    static void showTrackInfo(Radio189202 activity, AudioItem item, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }
    /**
     * Static helpers that let callbacks outside the class reset the activity's fetch and scroll
     * fields.
     */
    static void clearPendingTrackInfoItem(Radio189202 radio) { radio.gettingTrackInfoItem = null; }
    static void clearTrackInfoTask(Radio189202 radio) { radio.trackInfoTask = null; }
    static void resetTrackInfoScrollY(Radio189202 radio) { radio.trackInfoScrollY = 0; }

    /**
     * The order of steps matters. The controls stub must be inflated before the buttons are looked
     * up, and the recycler must exist before refreshPlaylistAdapter runs. Saved state is read
     * before the playlist source is chosen, because a pending or visible info dialog changes the
     * load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio189202_activity_title);

        // Inflates radio_controls into the stub. With an inflated id of NO_ID, the inflated root
        // keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler, because later code dereferences it without a null
        // check.
        recyclerView =  (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean startGetTrackInfo = false;

        // Restores the info dialog fields, status text and refresh flags written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_VISIBLE);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            if (gettingTrackInfoItem != null) {
                startGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored status back on screen at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState
                    .getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState
                    .getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh launch autoplays; after recreation the service keeps doing whatever it was
        // doing.
        pendingAutoPlay = savedInstanceState == null;

        // When the manager is idle, the playlist source is decided now. When the manager is
        // already loading or expanding, its broadcast will deliver the playlist and this instance
        // only waits.
        if (!Radio189202_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio189202_track_types,
                    R.array.Radio189202_track_files);

            // Example: a normal launch loads the saved file with EXPIRE_TIME, which is one day.
            // With the info dialog showing or being fetched, NO_EXPIRE_TIME is used instead.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || startGetTrackInfo) {
                    maxAge = NO_EXPIRE_TIME;
                } else {
                    maxAge = EXPIRE_TIME;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays are built synchronously with the saved shuffle order and
                // repeat mode, so the list appears without any round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);

                expander.folder = PLAYLIST_FOLDER;
                expander = expander.withResources(this,
                        R.array.Radio189202_track_files,
                        R.array.Radio189202_track_titles,
                        R.array.Radio189202_track_descriptions,
                        R.array.Radio189202_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getPlaylistMode();
                // valueOf throws on any name that is not a RepeatMode constant, so the stored name
                // must match one. OFF is the default when nothing is stored.
                expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // we are loading or expanding the playlist
            if (savedInstanceState == null) {
                // Recomputed only on a fresh launch; a recreated activity has already restored
                // these flags from the bundle.
                needRefreshAction = playlistIsExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio189202_track_types,
                                R.array.Radio189202_track_files);
            }
            // Restarts the refresh spinner so an expansion started earlier stays visible.
            // hideRefreshProgress runs when PLAYLIST_EXPANDED or an expansion error arrives, or on
            // onStop.
            if (Radio189202_PlaylistManager
                    .isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate needs to reopen the info dialogs as they were. The scroll position
     * is read from the live dialog only while it is showing; otherwise none is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A non-null item tells onCreate that a fetch was under way.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_TRACK_INFO_VISIBLE, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so that a changed play-mode preference takes effect.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with the START action and the radio player type, and the connection callback fills
        // audioService. onStop unbinds, so each visible period gets its own binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zentetix.maro2107.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters the
        // receivers and nulls the fields, so a start after a stop registers them afresh without
        // duplicates.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zentetix.maro2107.broadcast.STATE_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a restart, audioService still refers to the earlier service, so the now-playing area
        // can be refreshed before the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so the scroll position and player state are stored before the
        // activity leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example, an empty list),
     * together with the player state and current index. These values go to the activity's own
     * preferences, not to SHARED_PREFS_NAME, and refreshPlaylistAdapter reads the row back. commit
     * writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are managed by the playlist service, so only they are written
        // back to PLAYLIST_FILENAME. The save is skipped while the manager reports that it is
        // saving or expanding.
        if (playlistIsExpandable && ! Radio189202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds even if the connection never arrived, since bindService was called. Both flags
        // are reset so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping these views forces fresh lookups after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and the deferred flag, so a stopped activity does not start a spinner
        // later.
        hideRefreshProgress();
    }

    /**
     * The intent carries only the file name. The playlist itself goes through the manager's static
     * current-playlist slot, which must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST,
                                   null, this,
                                   Radio189202_PlaylistManager.class);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio189202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink ticks, which refer to this activity's views.
        blinkTimer.stop();

        // Cancels any pending info fetch and forgets its item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The framework calls this each time a managed dialog is shown, including when it is restored
     * after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Fills the info dialog from the stored fields. The title row is always shown and
            // falls back to track_has_no_title. The artist, album, year, shoutcast and description
            // rows each show their heading, divider and text only when the value is non-empty;
            // otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View headingView;
                View lineView;

                tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (tv != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackInfoTitle);
                    }
                }
                headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling before layout would have no content to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch, so a dialog restored after
            // recreation restarts it from gettingTrackInfoItem.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live items are queried for shoutcast data unless their uri equals the recorded
                // lastBadHtml. In that case the dialog goes straight to empty station info.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;

                        ItemInfoTask itemInfoTask = new ItemInfoTask(new Radio189202ShoutcastCallback(this, item));
                        trackInfoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;

                    Radio189202TrackInfoDialogListener callback = new Radio189202TrackInfoDialogListener(this, item);
                    // Asset items read a file descriptor from the app's assets. For example,
                    // folder "a" and uri "b.mp3" give "a/b.mp3"; a null or empty folder uses the
                    // uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio189202ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their uri by a remote task.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted to the main handler.
                if (mainHandler != null) {
                    mainHandler.post(new Radio189202TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's status.
     * EXPANDED starts a new expansion and SAVED reloads the file with the one-day age; any other
     * status leaves the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio189202_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(EXPIRE_TIME);
            }
        }
    }

    /**
     * A swatch color of -1 means none. Otherwise the controls bar takes the toolbar color. The
     * title color is passed on in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    /**
     * With -1, the control color comes from the theme referenced by the toolbar_theme attribute
     * when that attribute resolves to a nonzero resource; otherwise themeColor keeps its previous
     * value. Any other value is used directly.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.
                        themeFor(this, toolbarTheme));
            }
        } else {
            themeColor = textColor;
        }

        // The accent starts as themeColor and is replaced by the toolbar theme's accent when that
        // theme resolves.
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.
                    themeFor(this, toolbarTheme), themeColor);
        }

        // SRC_IN keeps each icon's shape and paints it in the theme color. The title and time text
        // use the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity_000_classes array lists the parent activities.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        boolean handled = true;
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view. Dismissing the dialog with OK or back clears
                // showingTrackInfo, so a later save does not treat it as open.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog,
                                               int which) {
                               showingTrackInfo = false;
                           }
                       })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a fetch runs. Cancelling it stops the task,
                // forgets the item and removes the dialog, so the next showDialog creates a new
                // dialog whose prepare step starts a new fetch.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                handled = false;
                break;
        }

        // Unknown ids go to the base class.
        if (!handled) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now granted, the saved
        // request resumes through setRingtoneWithPermission; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play pushes the local playlist to the service and asks it to play the current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop use actions the service supplies, addressed to the service's own
                // class.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next are handled by the
                // service. Otherwise only the local current index moves, and the list is redrawn
                // so the highlight follows.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat mode is read from preferences, not from the playlist, and cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF again. Each step shows a toast naming the new
                // mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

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
     * Applies the order to the local playlist and, separately, to the service's playlist, since
     * the two may be different instances, then persists it under PREF_PLAYLIST_MODE. A null or
     * empty toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText) {
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode: service, local playlist, then PREF_REPEAT_MODE,
     * which onClick, onCreate and expandPlaylist read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
         if (playlist != null) {
             playlist.repeatMode = mode;
         }
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Empty text is ignored.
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
     * Gate for service-driven UI: true only when the service and the playlist both exist and the
     * service holds a playlist that isSameAs this one.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist.
     */
    private void loadPlaylist(long expireTime) {
        Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST,
                                       null, this,
                                       Radio189202_PlaylistManager.class);
        loadIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTime);
        startService(loadIntent);
    }

    /**
     * Builds a playlist with folder, order, repeat mode and owner but no resource arrays, and
     * places it in the manager's static slot. The arrays go in the intent as resource ids, along
     * with the file name and SAVE_AFTER_EXPANDING set. The spinner stays until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST,
                                         null, getApplicationContext(),
                                         Radio189202_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        builder.ownerClassName = getClass().getName();
        Radio189202_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio189202_track_files);
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio189202_track_titles);
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio189202_track_descriptions);
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio189202_track_types);
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. Callers assign the new
     * list to the playlist field first, so the isEqualTo test compares the service's playlist with
     * the new one; when they are equal, only the player state is copied.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service is on an unrelated playlist, the method returns without
                    // handing it the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 and its item 3 is the track playing, so
                    // the new list gets index 3. If the index is -1 or points at another track,
                    // the playing item is looked up in the new list by item and then by uri. A
                    // match at 5 gives index 5; a miss leaves the new list's index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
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
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * On first use, creates the adapter with this activity as all three listeners and the radio
     * row layout. Later calls only swap in the current playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this, playlist,
                        R.layout.audio_list_row_radio189202));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row saved by savePlaylistState in the activity's preferences, or 0 when
            // none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same autoplay rule as in onServiceConnected. Whichever of the two first sees both a
            // playlist and a service consumes the flag.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * A stored name wins and must match a PlaylistOrder constant. Without one, the local
     * playlist's order is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        String saved = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_PLAYLIST_MODE, null);
        Playlist.PlaylistOrder mode = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item always shows on the toolbar with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. If a spinner was requested
        // before the menu existed, it starts now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Share text from the service is "listening to" plus the title, unless the title is
            // the no_track placeholder, followed by the uri after a space. Without a service
            // track, buildNowPlayingText formats the local current item. With neither, the text
            // names the app.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Stores the scroll position before re-expanding, so refreshPlaylistAdapter can return
            // to it when the new list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            // The shuffle items apply the order and still return false, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items are handled only when a playlist exists; otherwise they pass to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. Every entry uses the row position as its
        // item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, as reported by hasPhone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(GROUP_SET_AS_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_AS_NOTIFICATION_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_AS_ALARM_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        boolean handled = true;

        // An item id of -1 carries no position and goes to the base class.
        if (itemId != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // The three sound entries share one flow. With write-settings access, the request
                // goes on to the storage permission check; without it, the system screen opens
                // first and onActivityResult resumes the request.
                case GROUP_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_RINGTONE_PERMISSION_REQUEST,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_RINGTONE_PERMISSION_REQUEST,
                                    itemId);
                        }
                    }
                    break;
                case GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(
                                    SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST,
                                    itemId);
                        }
                    }
                    break;
                case GROUP_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_AS_ALARM_SOUND_PERMISSION_REQUEST,
                                    itemId);
                        } else {
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND_PERMISSION_REQUEST,
                                    itemId);
                        }
                    }
                    break;
                // Shares the selected row's text from buildNowPlayingText. A missing playlist or
                // item shows an error toast instead of the share chooser.
                case GROUP_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        AudioItem shareItem = null;

                        if (playlist != null) {
                            shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only cacheable, non-live items are downloaded, either directly through a bound
                // cache service or by starting it with a DOWNLOAD intent. The intent's AUTOPLAY
                // extra matches the entry: true for this one, false for download-only.
                case GROUP_DOWNLOAD_AND_CACHE:
                    if (playlist != null) {
                        AudioItem cacheDownloadItem = playlist.getItem(itemId);
                        if (cacheDownloadItem != null && cacheDownloadItem.isCacheable() &&
                                !cacheDownloadItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheDownloadItem.uri,
                                        false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI",
                                        cacheDownloadItem.uri);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isCacheable() &&
                                !downloadItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri,
                                        false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI",
                                        downloadItem.uri);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_CACHING:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both entries start the row through playTrack, which also pushes the playlist to
                // the service.
                case GROUP_PLAY:
                    playTrack(itemId);
                    break;
                case GROUP_STREAM:
                    playTrack(itemId);
                    break;
                // The cancel entries act only on the service's current track of this playlist.
                // Autoplay is switched off first; then cancel-playing pauses and cancel-streaming
                // stops.
                case GROUP_CANCEL_PLAYING:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case GROUP_CANCEL_STREAMING:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets the service when the row is its current track, and zeroes the cached
                // progress for the row's uri. The list is redrawn only if something changed.
                case GROUP_STOP_STREAM:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE_RADIO;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through a bound cache service, or by starting the service with a DELETE
                // intent.
                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.zentetix.maro2107.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets the local index, then takes the item from the adapter; with no adapter, no item or no
     * service, nothing is sent. Autoplay is turned off before the PLAY intent. trackTitleView is
     * cleared so that updateNowPlayingUi writes the new title. When the service is not bound yet,
     * the same intent is used to bind, and the connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Radio189202.this, audioService.getClass());
            playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Requires mounted external storage and a valid index. Live streams are refused, as is a
     * ringtone on a device without telephony. Otherwise the item, playlist folder and ringtone
     * type go to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                     item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).
                                show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Acts only when the service is playing this playlist. With a track, the title is written only
     * if its view is not cached yet, and the time is shown, as 0:00 when the position is -1. While
     * playing, the once-a-second updater is started, and the buttons then follow the service's
     * playing flag.
     */
    private void updateNowPlayingUi() {
        int position;
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while this playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;

        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = showPause ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = showPause ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Stopping the blink can leave the time hidden mid-phase, so it is made visible explicitly.
     */
    private void resumeTimeDisplay() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paused playback makes the time display blink.
     */
    private void pauseTimeDisplay() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the seek bar, which is looked up lazily, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state holds the latest
     * title.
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
     * False for a null uri and for the recorded lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and a file exists at its cache path for the uri.
     */
    private boolean isAudioFileCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0 &&
                new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Clears the fetch fields at once, so a save before the post runs does not restart the fetch.
     * Then, on the main thread, it closes the progress dialog, fills the info fields, resets the
     * scroll and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With shoutcast data, the title gains the current song after a blank line; for example, item
     * "Station" and song "Tune" give "Station", an empty line, then "Tune". The comparison with
     * ShoutcastInfo.empty() is by reference.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // One line each: online or offline, current and unique listeners, peak, maximum and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared so their rows hide; the description comes from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Background pass that reconciles the cache service's per-track states with the playlist and
     * with what the service is playing, and returns whether anything changed. It reads everything
     * through its activity field, which must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Radio189202 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cached entries whose file is gone, or any cached entry when keepCached is off,
                // are marked incomplete.
                boolean keepPlayed = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean trackPlaying = item.matches(serviceItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!keepPlayed ||
                                            !activity.isAudioFileCached(url)) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when autoDownload is on. Entries
                                // marked playing or streaming that are not the service's current
                                // track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED
                            // according to the service state.
                            if (samePlaylist && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the cached-flag check runs.
                    int playlistSize = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url) &&
                                    activity.audioCacheService.getItem(url).cached &&
                                    (!keepPlayed || !activity.isAudioFileCached(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Below Android M the check is skipped and access is assumed; from M on,
     * Settings.System.canWrite reports the user's grant.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        // A missing telephony service counts as a phone. Otherwise a phone type of NONE, as on
        // Wi-Fi-only devices, means no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, explains why it is needed, and on OK opens the system
     * write-settings screen for this package; onActivityResult then resumes or drops the request.
     * Cancel or dismiss drops it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zentetix.maro2107"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The pending fields are set first because the rationale dialog's OK button requests the
     * permission with pendingRequestCode, and onRequestPermissionsResult reads pendingTrackIndex.
     * When storage permission is already granted, the sound is set at once and the request ends.
     */
    private void setRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        boolean hasStoragePermission = android.support.v4.content.ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!hasStoragePermission) {
            // When Android asks for a rationale, it is shown before the system prompt; otherwise
            // the prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio189202.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case SET_AS_RINGTONE_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND_PERMISSION_REQUEST:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Example: code 2 granted sets the notification sound for pendingTrackIndex. The pending
        // fields are cleared afterwards for every code, whether granted or not.
        switch (requestCode) {
            case SET_AS_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Names a sound type for messages; any type other than ringtone, notification or alarm throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. Before the menu exists, the
     * request is remembered in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles the service's broadcasts, ignoring them unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlayerState constant.
                String stateName = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
                intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the service's title, the pause button and a zero position,
                    // with the time visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resumeTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress, shows play and blanks the title unless it is the
                    // no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resumeTimeDisplay();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPodcastMode();
                        isLiveMode();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resumeTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseTimeDisplay();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change, so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions default to 0 when the extra is missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    isLiveMode();
                    int pos = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shown is neither null nor the placeholder.
                String nowPlayingText = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch, so it has no effect here; an error message
                // replaces the title.
                String errorMessage = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year) uri" from only the parts that are present, wrapped in
     * the listening_to string. Example: title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)" plus the uri. Without a title, the uri alone is used, and a null item yields
     * listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.hasUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results and installs the delivered playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = true;
            String action = intent.getAction();

            if ("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the swap. samePlaylist is false when there is no service or
                // when the service holds a playlist unlike the current one; a service with no
                // playlist counts as the same. Because a null service makes it false, the later
                // service calls never run on null.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                // The stored repeat mode and order override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, getRepeatMode().name()));
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist currentPlaylist = Radio189202_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Saves the loaded playlist back through the manager after the stored
                    // preferences have been applied.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    isPodcastMode();
                    isLiveMode();
                    updateNowPlayingUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        pauseTimeDisplay();
                    }
                    isCachingEnabled();
                }
            } else if ("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the arrays.
                expandPlaylist();
            } else if ("com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the load branch, but with no save here, since the expansion was
                // started with SAVE_AFTER_EXPANDING. The spinner is hidden afterwards in every
                // case.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString(PREF_REPEAT_MODE, getRepeatMode().name()));
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist currentPlaylist = Radio189202_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCachingEnabled();
                }
                hideRefreshProgress();
            } else if (!"com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zentetix.maro2107.Radio189202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED matches no branch. For ERROR, the status extra must name a PlaylistStatus,
                // and only ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }
}
