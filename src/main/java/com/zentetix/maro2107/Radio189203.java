/*
 * Runs the radio player screen. It shows a track list, starts and controls playback through
 * AudioService, and mirrors the player's state back into its controls. The playlist is either
 * built at once from the Radio189203 resource arrays or requested from
 * Radio189203_PlaylistManager, whose broadcasts later deliver it. onStart binds the audio service
 * and registers receivers; onStop saves the playlist, unbinds and unregisters them. The playlist
 * field, the audioService reference and the shared "AudioActivity" preferences (repeat mode and
 * play order) are shared by most methods. Setting a track as a ringtone, notification or alarm
 * sound goes through a write-settings step and a storage-permission step before SetRingtoneService
 * is started.
 */
package com.zentetix.maro2107;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click, row-click and row context-menu listener. refreshTrackList passes
 * it three times to the PlaylistAdapter, and onCreate passes it to the play, pause and stop
 * buttons.
 */
public class Radio189203 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the five audio-service actions and unregistered in onStop. Every
     * update is skipped unless the service is playing a playlist that isSameAs this screen's, so
     * broadcasts about another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent
                            .getStringExtra("com.zentetix.maro2107.extra.STATE");
                    intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so senders must always
                    // include a valid PlayerState name.
                    final AudioService.PlayerState state = AudioService.PlayerState
                            .valueOf(sState);
                    switch (state) {
                        // A track is starting: the service's title is shown, the pause button
                        // replaces play, the clock stops blinking, and the seek bar and time are
                        // reset to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            // While paused, the blinker may have left the time label invisible, so
                            // it is made visible again after the blinker is stopped; otherwise it
                            // could stay hidden during playback.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                        }
                        break;

                        // updateNowPlayingUi reads the position from the service and, while it is
                        // playing, starts the once-a-second positionUpdater loop.
                        case Playing: {
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        // While paused, the blinker's runnable toggles the time label on each
                        // tick, so the elapsed time flashes.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        break;

                        // onStop nulls seekBar, so the bar is looked up again from the current
                        // layout before it is reset.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it shows something other than the
                            // no_track text. setTrackTitle also stores the empty text in
                            // statusText, so a later check sees it as cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                        default: {
                            // Ignore other states.
                        }
                    }
                    // Row appearance depends on playback state, so every handled state change
                    // rebinds the whole list, including states that fall into the default branch.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0. The bar is moved
                        // only when it exists, but the time text is updated either way.
                        int position = intent.getIntExtra(
                                "com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra(
                                "com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // A missing or empty text shows no_track. A real text is replaced by an empty
                    // string when the service is stopped and the title doesn't already read
                    // no_track, so stopping doesn't leave stale now-playing text on screen.
                    String text = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)
                        && "com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED broadcasts fall through without any update. Only an ERROR
                    // broadcast reaches this branch, and its message becomes the title when one is
                    // present.
                    String message = intent
                            .getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles AudioCacheService entries with files on
     * disk and with the player's current state. It returns true when any entry changed, so
     * onPostExecute knows to rebind the list.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owning activity whose playlist, cacheService, audioService and trackList fields the task
         * reads. doInBackground dereferences it without a check, so it must be set before execute.
         */
        Radio189203 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updateUi = false;
            // Both the playlist and the cache service are needed. Without either one, the task
            // returns false and nothing is rebound.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty(), so no row matches as the current track.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested before each item, so a cancel(true) from onStop ends
                    // the loop between items rather than partway through one.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                // Check for deleted files.
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A cached entry is marked incomplete unless keepCached is on and
                                // the file still exists at the service's path. With keepCached
                                // off, every cached entry is reset on each pass.
                                if (ci.cached) {
                                    if (!(keepCached && isCached(activity.cacheService, uri))) {
                                        activity.cacheService.setComplete(uri, false);
                                        updateUi = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // With autoDownload on, a QUEUED entry starts downloading unless
                                // the item isn't cacheable or is a live stream. It uses the same
                                // download arguments as the context menu's group 12 action.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Prune states for tracks we aren't playing.
                                    if (!(currentTrack && samePlaylist)) {
                                        // A PLAYING or STREAMING mark left on a row that isn't the
                                        // service's current track of this playlist is set back to
                                        // STOPPED.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // Set state for current tracks.
                            if (currentTrack && samePlaylist) {
                                // The current track is marked STREAMING or PLAYING depending on
                                // isStreaming, or PAUSED. A stopped current track keeps whatever
                                // state it already had.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the deleted-file check runs; play states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                // Check for deleted files.
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.cached) {
                                    if (!(keepCached && isCached(activity.cacheService, uri))) {
                                        activity.cacheService.setComplete(uri, false);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.cacheService;
                }
            }
            return new Boolean(updateUi);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task's result is ignored, and the adapter is rebound only when at least
            // one cache entry changed.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Handles the playlist manager's load, expand and error broadcasts. Both success paths take
     * the manager's static current playlist, reapply the stored repeat and order modes, and pass
     * it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean sendToService = true;
                // The service is given the new list only when it is bound and either holds no list
                // or holds one that isSameAs the old playlist; another playlist that is playing is
                // left alone. The test reads the old playlist field, so it must run before
                // playlist is reassigned below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sendToService = false;
                }
                // Repeat mode comes from the shared AudioActivity preferences and defaults to OFF.
                // A stored name that isn't a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder order = currentPlaylistMode();
                Playlist loadedPlaylist = Radio189203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // updateServicePlaylist carries the service's current track over to the new
                    // list when the service holds the same playlist, so a reload doesn't jump to
                    // another track.
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    // Only the LOADED path saves here. The EXPANDED path doesn't, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // Restart the blinker if paused playlist is shown.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so a fresh expansion is requested. It shows the
                // refresh progress, and its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sendToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder order = currentPlaylistMode();
                Playlist loadedPlaylist = Radio189203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    updateServicePlaylist(playlist);
                    refreshTrackList();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist, so
                // the spinner never stays up after an expansion ends.
                hideRefreshProgress();

            } else if (!"com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored. For ERROR broadcasts, only the ERROR_EXPANDING status
                // clears the refresh progress, and a status name that isn't a PlaylistStatus
                // constant makes valueOf throw.
                String status = intent
                        .getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default: {
                            // Other statuses are ignored.
                        }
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
            if (!"com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    private static boolean sUpdateAtOnStart = true;
    /**
     * One checker is shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Light swatch color from onToolbarSwatchReady, used as the background of the controls bar.
     */
    private int toolbarColor;
    // Theme color currently applied to the player controls.
    private int themeColor = -536870913;
    // Theme accent color.
    private int toolbarAccentColor = -536870913;
    // True while bound to the audio service.
    private boolean serviceBound;
    // True if we've requested the service be bound. Used to prevent duplicate binding.
    private boolean serviceStartRequested;
    // Allow the current track to be set as ringtone, notification sound, alarm
    // sound, and share.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * onCreateItemContextMenu offers the share entry only while this is true.
     */
    private boolean shareAllowed = true;
    // Allow the share icon in the Actionbar.
    private boolean shareInActionBar = true;
    // Toggled by the blinker to show or hide the elapsed time.
    private boolean timeVisible = false;

    /**
     * Set and cleared by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Track rows, created in onCreate. Several methods cast its adapter to PlaylistAdapter, so any
     * other adapter type would throw; methods such as playTrack also assume it is non-null.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of track-info dialog 2. It is kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    // Handler for use with post().
    private final Handler handler = new Handler();
    /**
     * Found lazily by setTrackTitle, setTimeText and the receivers. onStop nulls trackTitleView
     * and seekBar so they are looked up again from the current layout.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Playlist shown by this screen. It is compared with the service's playlist through isSameAs
     * to decide whether broadcasts and controls apply here.
     */
    private Playlist playlist;
    private AudioCacheManager cacheWatcher;
    private AudioCacheService cacheService;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Every use checks for
     * null, because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * isNewBadHtml compares a live track's uri with this value, and no ItemInfoTask starts when
     * they match. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Set when the framework retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Tells whether the track arrays describe an expandable playlist. This decides between
     * building the list in place and going through the playlist manager, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    // True on the first creation of the activity, to start playing the first track.
    private boolean initialLoad;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * App name resource id, resolved once in onCreate; -1 means not yet resolved.
     */
    int appNameResId = -1;

    // Stores the refresh menu item for use with progress indicator.
    private MenuItem refreshMenuItem;
    // Display rotation at creation.
    private int lastRotation = -1;
    // True if the refresh indicator is deferred until its menu item appears.
    private boolean progressPending;
    // True if the refresh menu item is shown.
    private boolean refreshNeeded;
    // Scroll position of the track info dialog.
    int trackInfoScrollY;
    // True if the track info dialog is shown.
    boolean showingTrackInfo;
    // AudioItem associated with track info in progress.
    AudioItem pendingTrack;
    // Task to fetch metadata for a track.
    TrackInfoTask trackInfoTask;
    /**
     * Text shown by track-info dialog 2. showTrackInfo fills these fields, and they are saved
     * across recreation so onPrepareDialog can rebuild the dialog after a rotation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the receivers compare it with no_track.
     */
    private String statusText;
    // Request code held while a permission is requested.
    private int pendingRequestCode = -1;
    // Store the track index while we wait for the permission dialog
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * showToast reuses this one toast and changes its text for each message.
     */
    private Toast toast = null;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Callbacks for binding the audio service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack. It syncs the playlist with the service
        // and may start the first track.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through service.get(); the null checks below also
            // cover the case where that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updateNowPlayingUi();

            // Restart the blinker if needed.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty list that isSameAs ours, this screen adopts
            // the service's instance, so both share one current index and state. If the service
            // holds no list or an empty one, ours is handed over. A different non-empty list keeps
            // playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // On first creation only, track 0 starts when the service is stopped, or is paused
                // on another playlist. initialLoad is cleared here or in refreshTrackList,
                // whichever first runs with both a playlist and a service.
                if (initialLoad) {
                    // Start the first track in the playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            // The cache service reads its entries from Radio189203_cache.dat as soon as it
            // connects.
            cacheService.loadCache("Radio189203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheWatcher = null;
        }
    };

    // Blinks the elapsed time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label's visibility, and timeVisible records what the next tick
        // will set. Code that stops the blinker sets the label VISIBLE itself, since stopping may
        // leave it hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * isPlaying, so the loop ends on its own after a pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 as the time, while the seek bar is set to -1 as
                    // is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists: the seek bar when it
                        // is present, otherwise the time label.
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Static wrappers that let code holding an instance call the private showTrackInfo and reset
     * its track-info bookkeeping.
     */
    static void showTrackInfo(Radio189203 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }
    static void clearPendingTrackInfoItem(Radio189203 radio) { radio.pendingTrack = null; }
    static void clearTrackInfoTask(Radio189203 radio) { radio.trackInfoTask = null; }
    static void resetTrackInfoScrollY(Radio189203 radio) { radio.trackInfoScrollY = 0; }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the long-press menu for a row. Each item's id is the row position and its group
     * selects the action: Menu.FIRST is 1, so ringtone, notification, alarm and share use groups 1
     * to 4 and track info uses group 6, matching the cases in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // An invalid position adds no header and no items.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only with a phone radio; hasPhoneService treats a
                // missing TelephonyManager as having one.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(Menu.FIRST, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(Menu.FIRST + 1, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(Menu.FIRST + 2, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(Menu.FIRST + 3, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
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

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent activity classes are listed in the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code isn't used, because canWriteSettings rereads the actual permission state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancel or negative answer in the
                // earlier dialog has already reset them to -1, and then nothing continues.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * send intents to the service instead of calling it, and do nothing until it is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so pressing play
                    // while another list is playing switches to this one. It starts at this
                    // playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move this playlist's current index and redraw, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the stored order: SEQUENTIAL becomes SHUFFLE, and any other order
                // becomes SEQUENTIAL.
                if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles from the stored mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF. For example, a stored ONE_TRACK becomes ALL_TRACKS and
                // shows the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default: {
                        // Do nothing
                    }
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action. Every handled group
     * returns true, while an unknown group or an id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need write-settings access first. With it, the flow moves
                    // straight to the storage-permission step; without it, a dialog explains and
                    // offers the settings screen. The group number also serves as the permission
                    // request code.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                            // Leaves the switch here, so the write-settings request below is
                            // skipped.
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                // The share text is built from the selected row, not from the
                                // track that is playing, and is sent as plain text with
                                // ACTION_SEND.
                                String nowPlaying = buildNowPlayingText(track);
                                String text = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                        : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLive();
                            // Remembers the track and opens progress dialog 3; onPrepareDialog
                            // then starts the metadata fetch for pendingTrack.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Groups 11 and 12 download a cacheable, non-live track, either directly
                        // through the bound cache service or by starting AudioCacheService with a
                        // DOWNLOAD intent. The last download argument and the AUTOPLAY extra
                        // agree: true for 11, false for 12.
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
                            intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
                            intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected row.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets a row's saved progress; for the service's current track, the player
                    // is reset as well. Without a cache service a non-current row can't be reset,
                    // and changed decides whether the list is rebound.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Deletes the cached file directly, or through a DELETE intent to
                            // AudioCacheService when the cache service isn't bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                // An unknown group returns the superclass result directly and so skips handled =
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list, restores track-info and refresh state, then either builds
     * the playlist from resource arrays or asks the playlist manager to load it. The audio service
     * isn't bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio189203_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated layout root with its own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop send their clicks to this activity's onClick.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Promises that adapter changes never alter the RecyclerView's own size.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        // Restores what onSaveInstanceState stored; the keys must match the ones written there.
        if (savedInstanceState != null) {
            // Restore whether we are displaying track metadata.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // Track info counts as pending when a metadata fetch was in progress or the dialog was
            // showing.
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Is there a refresh triggered before the new menu is shown?
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            // Check whether we need to show the refresh button.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Is this playlist expandable?
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the track list for display.
        initialLoad = (savedInstanceState == null);
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist to the receiver.
        if (!Radio189203_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track types and files arrays.
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Radio189203_track_types,
                            R.array.Radio189203_track_files);
            if (playlistExpandable) {
                // Don't reuse a saved playlist older than a day unless track info is being shown.
                long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                // An expandable list shows the refresh menu item. The load result arrives later as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                refreshNeeded = true;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the resource arrays with the stored
                // order and repeat mode, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio189203/radio_playlist_673157_657151_189203";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio189203_track_files,
                        R.array.Radio189203_track_titles,
                        R.array.Radio189203_track_descriptions,
                        R.array.Radio189203_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.order = currentPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Radio189203_track_types,
                                R.array.Radio189203_track_files);
            }
            if (Radio189203_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding, so the spinner is shown, or deferred until the
                // menu exists.
                showRefreshProgress();
            }
        }

        // Volume control should always be music track volume, not ringtone volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use the theme's control color instead of a supplied text
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Creates dialog 2, which shows track info on trackInfoView, and dialog 3, an indeterminate
     * progress dialog. onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so it isn't reopened
                                // after recreation.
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
            }
            break;

            case 3: {
                // Show a blocking Progress Dialog.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops pendingTrack.
                // removeDialog discards the managed dialog, so the next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item so a deferred progress spinner can be attached once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option.
            menu.removeItem(R.id.share);
        }

        // Add refresh menu item if needed.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed set progressPending, and the spinner
            // is attached now.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the blinker and cancels any metadata fetch so neither acts on a destroyed
        // activity.
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's track: listening_to with its title (unless it is
                // no_track), followed by its uri. Without a service track it uses this playlist's
                // current item, and with nothing at all it falls back to listening_to with the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.refresh: {
                // Saves the list position first, then requests a new expansion, which shows the
                // spinner.
                savePlaylistState();
                expandPlaylist();
                handled = true;
            }
            break;

            // handled stays false for the shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items need a playlist; without one they are passed on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            default: {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and the playlist state each time the screen leaves the
        // foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, fills the views from the trackInfo fields; for dialog 3, starts the right
     * metadata task for pendingTrack. Each section (artist, album, year, stream metadata,
     * description) is hidden together with its heading and divider when its text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An untitled track shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Collapse or enable artist.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Collapse or enable album.
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                // Collapse or enable year.
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                // Collapse or enable Shoutcast metadata.
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                // Collapse or enable description.
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position after layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use ItemInfoTask on the uri, unless the uri equals lastBadHtml, in
            // which case an empty ShoutcastInfo is shown at once. Other tracks read their tags
            // from an asset file or from the remote uri.
            AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLive()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingTrack = track;
                        ItemInfoTask task = new ItemInfoTask(new Radio189203ShoutcastCallback(this, track));
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = track;
                    Radio189203TrackInfoDialogListener callback = new Radio189203TrackInfoDialogListener(this, track);
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = track.uri;
                            // Assets live under playlist.folder, and a null or empty folder means
                            // the uri is already the asset path. For example, folder "a" and uri
                            // "b.mp3" open "a/b.mp3".
                            String folder = playlist.folder;
                            // Asset folder (or subfolder)
                            String fullPath;
                            if (folder == null || "".equals(folder)) {
                                fullPath = uri;
                            } else {
                                fullPath = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // When the asset can't be opened, the fetch is dropped and a
                            // Radio189203ShowTrackInfoRunnable for the track is posted instead.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio189203ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track, such as after the progress dialog was cancelled, an error
                // runnable is posted instead.
                handler.post(new Radio189203TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes passed from requestStoragePermissionThenSet. A grant sets
     * the pending track as ringtone, notification or alarm sound. The pending values are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist checks for newer manager results when the activity restarts.
        if (playlistExpandable) {
            AdManager.resume();

            // Check for any updates to the playlist.
            PlaylistStatus status = Radio189203_PlaylistManager.getStatus(Radio189203.this);
            // EXPANDED triggers another expansion; SAVED reloads the saved file with a one-day
            // maximum age.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads back, including the LastBad7Html
     * spelling.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the vertical scroll position of the track info dialog.
        if (showingTrackInfo) {
            // The scroll position is read from the live dialog only while it is showing. Otherwise
            // no key is written, and onCreate falls back to 0.
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save whether the activity is refreshing the playlist.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        // Together with the progress flag above, this lets a refresh that is running during
        // rotation show its spinner in the new menu.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is reloaded on each start, so a change made on another screen takes effect
        // here.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds once per start. serviceStartRequested prevents a second bind while the first
        // connection is still pending, and onStop clears both flags.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The START intent only identifies the service for binding. With BIND_AUTO_CREATE the
            // service is created if needed, but binding alone doesn't deliver the intent to
            // onStartCommand.
            Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
            this.bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, text, position, track and error broadcasts,
        // matching the actions AudioServiceReceiver checks.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zentetix.maro2107.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zentetix.maro2107.Radio189203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls at once in case the service is already bound from earlier.
        updateNowPlayingUi();
    }

    /** Called when the activity is no longer visible to the user. */
    @Override
    protected void onStop() {
        // Teardown mirrors onStart: saves an expandable playlist unless the manager is saving or
        // expanding, cancels the cache task, unbinds, unregisters the receivers, and drops cached
        // views.
        super.onStop();

        if (playlistExpandable && !Radio189203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // A bind that was only requested is unbound too, because bindService registers the
        // connection immediately; unbinding also ends a connection that is still pending.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these view references makes the next title or seek update look them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears any deferred spinner, so no stale progress indicator appears on return.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the palette colors. A light color of -1 leaves the controls bar unchanged, and a
     * dark color of -1 makes applyToolbarTheme fall back to the theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(darkColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Chooses themeColor from the argument, or from the toolbar_theme attribute when the argument
     * is -1, then tints play, pause, stop, the title and the time text. With an argument of -1 and
     * no resolvable attribute, the previous themeColor stays.
     */
    private void applyToolbarTheme(int textColor) {

        if (textColor == -1) {
            int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResID != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, themeResID));
            }
        } else {
            themeColor = textColor;
        }
        // The accent color is derived from the theme when toolbar_theme resolves, and otherwise
        // equals themeColor.
        toolbarAccentColor = themeColor;
        int themeResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResID != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, themeResID), themeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the listening_to text: the title, then artist, album and year in parentheses (only
     * those present, separated by commas), then a space and the uri when hasUri is true. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title
     * only the uri is used, and with neither the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String sTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                sTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean bHasArtist = artist != null && artist.length() > 0;
                boolean bHasAlbum = album != null && album.length() > 0;
                boolean bHasYear = year != null && year.length() > 0;
                if (bHasArtist || bHasAlbum || bHasYear) {
                    sTitle += " (";
                    if (bHasArtist) {
                        sTitle += artist;
                        if (bHasAlbum) {
                            sTitle += ", " + album;
                        }
                        if (bHasYear) {
                            sTitle += ", " + year;
                        }
                    } else if (bHasAlbum) {
                        sTitle += album;
                        if (bHasYear) {
                            sTitle += ", " + year;
                        }
                    } else if (bHasYear) {
                        sTitle += year;
                    }
                    sTitle += ")";
                }
                if (item.hasUri()) {
                    if (sTitle.length() > 0) {
                        sTitle += " ";
                    }
                    sTitle += item.uri;
                }
            } else {
                // An untitled item falls back to its uri alone, with no artist, album or year.
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    sTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, sTitle);
    }

    /**
     * Records the text in statusText even when the view can't be found, so the value is still
     * saved and compared with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds the time label once and keeps it in currentTimeView, which the blinker and
     * positionUpdater also use.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause instead of play only when active is true and the service plays this screen's
     * playlist. Every other case shows play, so playback of another list never makes this screen
     * look as if it is playing.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean bActive = (active && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service, to this playlist and to the REPEAT_MODE preference read by
     * the other methods, then shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences state = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the next read of REPEAT_MODE sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused.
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
     * True for any non-null url other than lastBadHtml. A null url counts as not new, so no live
     * metadata fetch starts.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called when metadata is ready. It clears the task bookkeeping, then on the main thread
     * closes progress dialog 3, fills the trackInfo fields and opens dialog 2. On this path only
     * the title, the stream section and the description get content; artist, album and year are
     * set to empty text.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null info, or the ShoutcastInfo.empty() instance, shows just the item
                    // title and no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title follows the item title after a blank line made of
                        // two platform line separators.
                        String lineSeparator = System.getProperty("line.separator");
                        // Show title with description
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Show formatted stream metadata.
                        trackInfoShoutcast = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The stream section reads online or offline from the online flag,
                        // followed by one line each for current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Now set remaining metadata fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset any scroll positions saved by prior instances.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the views, and saved across
                    // recreation.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by the which argument.
     * The cancel listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Most UI updates depend on this: it is true only when a service is bound and its playlist
     * isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The order comes from the stored PLAYLIST_MODE, else this playlist's order, else the
     * service's order, else SEQUENTIAL. A stored name that isn't a PlaylistOrder constant makes
     * valueOf throw.
     */
    private Playlist.PlaylistOrder currentPlaylistMode() {
        String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * An entry counts as cached only when a file exists at the service's path for the uri; null or
     * empty input returns false.
     */
    private static boolean isCached(AudioCacheService service, String uri) {
        if (service != null && uri != null && uri.length() > 0) {
            return new File(service.getPath(uri)).exists();
        } else {
            return false;
        }
    }

    // Hands the new playlist to the service, keeping the current track index when it is the same list.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, the new list is handed over unchanged. If the service list
        // differs from this screen's list but isSameAs the new one, the service's current track is
        // found in the new list and made current. If it matches neither, the method returns
        // without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // See if the current index is actually the same track.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when its item is the same track as the
                    // service's current item. Otherwise the track is searched for in the new list,
                    // first by item and then by uri, and -1 means it wasn't found.
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                        // Find index of current track in new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try by track URI.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that wasn't found or is out of range leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state, so its rows show the right
                // status.
                newPlaylist.playerState = audioService.getState();
            }
            // setPlaylist is always followed by playerType = 3, as at every other place in this
            // class that hands a list to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the order on this playlist and on the service's playlist, which may be a different
     * list, then stores it as PLAYLIST_MODE and shows any message.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences state = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as all three listeners, or
     * swaps in the current playlist, then scrolls back to the row saved by savePlaylistState.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(Radio189203.this, Radio189203.this, Radio189203.this, playlist,
                        R.layout.audio_list_row_radio189203));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the list's previous first visible item.
            SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
            if (state != null) {
                // The first time, with nothing saved, the list starts at row 0.
                int listIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Same first-creation autoplay rule as in onServiceConnected: whichever of the two
            // first sees both a playlist and a service starts track 0 and clears initialLoad.
            if (initialLoad && playlist != null && audioService != null) {
                boolean selfPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !selfPlaylist) {
                    // Start the first track in the playlist.
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Hands the manager a playlist built with the current folder, order and repeat mode through
     * its static current playlist, then starts the EXPAND action with the track array ids and the
     * file name. The static playlist is set before the service starts, and the spinner stays up
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.zentetix.maro2107.Radio189203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio189203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio189203/radio_playlist_673157_657151_189203";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        expander.ownerClassName = getClass().getName();
        Radio189203_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189203_track_files);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189203_track_titles);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189203_track_descriptions);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189203_track_types);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189203_playlist.json");
        // Asks the manager to save the expanded list, so the EXPANDED receiver path doesn't save
        // it again.
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        showRefreshProgress();
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
        // only newer versions check Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Remembers the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, handled in onActivityResult; Cancel, back or any
     * other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zentetix.maro2107"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step of the sound flow. Without WRITE_EXTERNAL_STORAGE it requests the permission,
     * first explaining when the platform says a rationale should be shown, and
     * onRequestPermissionsResult finishes the job. With the permission held, the sound is set at
     * once. pendingRequestCode doubles as the permission request code, so 1, 2 and 3 map to
     * ringtone, notification and alarm.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Store the request code and track index while waiting for a result.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is clicked, not when the
                                // dialog is built.
                                ActivityCompat.requestPermissions(Radio189203.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio189203.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            // Any code other than 1 to 3 sets nothing, and the pending values are still cleared
            // below.
            switch (pendingRequestCode) {
                case 1:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the request code.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as having no phone service; a device without a
        // TelephonyManager counts as having one.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String sound;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sound = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return sound;
    }

    /**
     * Checks, in this order: mounted external storage, a playlist, a valid index with an item, a
     * non-live track and, for ringtones, phone service. Each failure shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live streams can't be set as a sound, and the toast names the kind of
                        // sound that was asked for.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // Warn that we can't set the sound.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only while the service plays this playlist. It sets the title when no title view is
     * cached, shows the position (0:00 for -1), starts the once-a-second position loop while
     * playing, and updates the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Callers force a title refresh by nulling trackTitleView first, as playTrack
                // does.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the positionUpdater loop, which keeps reposting itself only while the
                    // service is playing.
                    currentTimeView.postDelayed(positionUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // There is no current track; just reset the time
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's player state
     * and current index, in this activity's own preferences; refreshTrackList reads listIndex
     * back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(Activity.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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
     * Makes the position current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service and sends the play action for that index. trackList must
     * already exist, since its adapter is read without a check.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes updateNowPlayingUi set the new track's title.
            trackTitleView = null;
            // If the connection isn't marked bound yet, the same play intent also binds the
            // service, and onServiceConnected then refreshes the screen.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Asks the manager to load Radio189203_playlist.json with a maximum age in milliseconds.
     * onCreate passes 0 while track info is pending and a day otherwise, and the result comes back
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent managerIntent = new Intent("com.zentetix.maro2107.Radio189203.PlaylistManager.action.LOAD",
                null, this,
                Radio189203_PlaylistManager.class);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189203_playlist.json");
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerIntent);
    }

    private void savePlaylist() {
        Intent managerIntent = new Intent("com.zentetix.maro2107.Radio189203.PlaylistManager.action.SAVE", null, this,
                Radio189203_PlaylistManager.class);
        managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189203_playlist.json");
        // The manager saves its static current playlist, so this screen's list is placed there
        // before the SAVE action starts.
        Radio189203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Shows a progress indicator in the refresh menu item, or defers it until the menu item exists.
     */
    private void showRefreshProgress() {
        // progressPending is also saved across recreation, so a refresh that is running during a
        // rotation still shows its spinner when the new menu is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Ensure the refresh progress is shown when the refresh menu is created.
            progressPending = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request, so a menu created later doesn't show a
     * stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

}
