/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the list, the title, the time text and the play/pause buttons in step with the service's
 * broadcasts. The playlist is either built directly from resource arrays in onCreate, or, when
 * those arrays need expanding, requested from Radio189206_PlaylistManager with LOAD or EXPAND
 * intents whose results return as broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Shuffle and repeat choices are persisted in a shared preferences file and mirrored into
 * both the activity's playlist and the service's playlist. Row context menus start a set-as-sound
 * flow that passes through up to two permission steps, carrying its state in pendingRequestType
 * and pendingTrackIndex, or a track-info lookup that shows a progress dialog until a background
 * task calls showTrackInfo.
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
 * The activity is its own click listener for the control strip buttons and its own row-click and
 * row-context-menu listener; refreshList passes this activity three times to the PlaylistAdapter
 * constructor, so those callbacks land in onItemClick and onCreateItemContextMenu below.
 */
public class Radio189206 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the codes 1 to 3 that requestAndSetSound uses for runtime permission requests, so the
     * two kinds of result cannot be confused.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Last real background color reported by onToolbarSwatchReady; it is painted onto the music
     * control strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
     * string when the player stops, so the title is only blanked when it shows something other
     * than the placeholder.
     */
    private String statusText;
    /**
     * Accent-adjusted tint recomputed by applyToolbarTheme from themeColor and the toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheRefreshTask;

    /** True for new instances of the activity that don't have a saved instance state. */
    private boolean initialLoad;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays must be expanded by the playlist manager; it decides whether
     * onCreate loads a saved playlist, whether onStop saves one and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Refresh menu item, present only when needRefresh was true as the options menu was built;
     * null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can apply it once the item is found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
     * bind twice and onStop still unbinds a connection that has not completed yet.
     */
    private boolean bindRequested = false;
    /**
     * Cached view; setting it to null forces the next setTrackTitle to look the view up again, and
     * playTrackAt nulls it so updateNowPlayingUi rewrites the title.
     */
    private TextView titleText;
    /**
     * Cached time view, looked up lazily by setTimeText and toggled by the blink timer.
     */
    private TextView timeText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Fields shown by the track info dialog; they are filled by showTrackInfo and restored from
     * instance state so the dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress while progress dialog 3 is up; saved as a parcelable
     * so a recreated activity can restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    private AudioCacheManager cacheHolder;
    /**
     * URL compared by isNewBadHtml; a live item whose URI equals it skips the stream metadata
     * lookup and gets empty stream info. Being volatile, writes from any thread are seen by later
     * reads on other threads. Kept across recreation in instance state.
     */
    volatile String lastBadHtml;
    /**
     * Resolved once in onCreate and used for the app-name fallback in share texts.
     */
    int appNameResId = -1;
    /**
     * Set-as-sound request in flight: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingTrackIndex it survives the asynchronous permission steps and is reset to -1 when a
     * flow ends or is abandoned.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancellation and saved
     * in instance state so the dialog's content can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace the text of the showing
     * toast instead of queueing new toasts.
     */
    private Toast toastMessage = null;

    /**
     * Color used for the control icons and the title and time text; applyToolbarTheme derives it
     * from the swatch or the toolbar theme.
     */
    private int themeColor = -536870913;
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * These flags gate both adding entries in onCreateItemContextMenu and acting on them in
     * onContextItemSelected: ringtone, notification and alarm entries are off and sharing is on.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Looked up lazily when the player stops and cleared in onStop; the progress paths fall back
     * to updating only the time text while it is null.
     */
    private SeekBar seekBar;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when showTrackInfo is called from another thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Service instance taken from the binder in onServiceConnected; null before binding and after
     * onDestroy, so most uses check it first.
     */
    private AudioService audioService;

    /**
     * The three receivers are created and registered in onStart and unregistered and set back to
     * null in onStop; the null checks keep a start from registering one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Fills the track info fields from the item and, for streams, the metadata, then swaps the
     * progress dialog for the info dialog. The whole update is posted to uiHandler so it runs on
     * the UI thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared first so onSaveInstanceState no longer saves this item as an outstanding lookup
        // once its result has arrived.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog so the managed dialog for id 3 is built afresh
                    // the next time a lookup starts.
                    removeDialog(3);
                    // Both null and the shared empty instance (compared by identity) mean no
                    // stream metadata: the dialog shows just the item title and hides the stream
                    // section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // With a current song the title becomes station, blank line, song: item
                        // title "Jazz" and song "Tune" give "Jazz", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, joined
                        // by the line separator with none after the bitrate.
                        StringBuilder sb = new StringBuilder();
                        if (info.online != 0) {
                            sb.append(getString(R.string.metadata_status_online)).append(lineBreak);
                        } else {
                            sb.append(getString(R.string.metadata_status_offline)).append(lineBreak);
                        }
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)).append(lineBreak);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineBreak);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineBreak);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    // Streams carry no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top of the scroll view instead of a position left
                    // from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above, so
                    // they must all be assigned before this call.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }
    void clearTrackInfoTask() { trackInfoTask = null; }
    void resetTrackInfoScrollY() { trackInfoScrollY = 0; }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be a
     * different object, then stores its name under PLAYLIST_MODE where getPlaylistOrder and the
     * playlist builders read it. The options menu passes a null message, so only the shuffle
     * indicator shows a toast.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the stored order is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistOrder for repeat mode: the service gets it through its setter,
     * the activity's playlist directly, and REPEAT_MODE in preferences is what later playlist
     * builds and the repeat indicator cycle read back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or not); the cancel listener covers dismissal with the back key or by
     * touching outside.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener onButtonClick,
                                      DialogInterface.OnCancelListener onDialogCancel) {
        new android.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, onButtonClick)
            .setNegativeButton(android.R.string.cancel, onButtonClick)
            .setOnCancelListener(onDialogCancel)
            .create()
            .show();
    }

    /**
     * False when unbound or without a playlist; otherwise whether the service's playlist is the
     * same as this one. Broadcast handling and the prev/next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * Pause is visible only while the service is playing this activity's playlist; in every other
     * case play is visible, for example when the service is playing a different playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Only hide buttons if they're showing.
        boolean nowPlaying = isPlaying;

        if (nowPlaying) {
            nowPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the cache service maps the URL to.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false, and while
     * lastBadHtml is null any non-null URL gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Request type and index are stored before anything else because the permission result arrives
     * later in onRequestPermissionsResult, which reads them. The request type doubles as the
     * permission request code, so codes 1 to 3 map back to ringtone, notification and alarm.
     */
    private void requestAndSetSound(int requestType, int index) {
        // Obtain permission to use the WRITE_EXTERNAL_STORAGE.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When no rationale is due, such as the first request, the system permission prompt is
            // shown directly; otherwise an explanation dialog comes first and only its OK button
            // triggers the request.
            if (!showRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending type as the request code so
                                        // onRequestPermissionsResult can route the result to the
                                        // matching sound type.
                                        ActivityCompat.requestPermissions(Radio189206.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    // The Cancel button abandons the flow, so a later permission
                                    // result or settings return cannot act on a stale index.
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
        } else {
            // Permission already granted: set the sound at once. A pending type outside 1 to 3
            // sets nothing, and the pending state is cleared either way.
            switch (pendingRequestType) {
                case 1:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On API 23 and above changing system sounds needs the write-settings permission, which only
     * the system settings screen grants. After explaining, OK opens that screen; onActivityResult
     * then resumes through requestAndSetSound, which may still ask for storage permission.
     */
    private void requestWriteSettingsThenSet(final int requestType, final int index) {
        // Provide explanation.
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.zentetix.maro2107"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty messages; otherwise reuses one Toast, creating it with empty text on
     * first use and then setting the message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toastMessage != null) {
                toastMessage.setText(message);
                toastMessage.show();
            }
        }
    }

    /**
     * Picks themeColor from the given foreground or, for -1, from the toolbar theme's control
     * color, leaving the previous value when no toolbar theme resolves. tintColor is then derived
     * from the theme's accent, and the play, pause and stop icons and the title and time text are
     * painted with themeColor.
     */
    private void applyToolbarTheme(int foregroundColor) {
        // Color parameter can be -1 if no color is available; fall back to the toolbar theme.
        if (foregroundColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, toolbarThemeId));
            }
        } else {
            themeColor = foregroundColor;
        }

        // Enhance the color contrast between foreground and background.
        tintColor = themeColor;
        // The toolbar theme is resolved again here; when it is 0, tintColor stays equal to
        // themeColor.
        int toolbarThemeId =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, toolbarThemeId), themeColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colors with themeColor.
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stopBtn = (ImageView)findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not live and that a ringtone target has telephony; the first
     * failed check shows its own long toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the sound type and does the work, reporting back by broadcast.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = null;

                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }

                if (selected != null) {
                    // Live streams have no file to use, so the toast names the requested sound
                    // type through getSoundTypeName and nothing is started.
                    if (selected.type.isLive()) {
                        Toast.makeText(Radio189206.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio is refused only for ringtones;
                        // notification and alarm sounds continue.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio189206.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and silently does nothing while the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (this.timeText == null) {
            this.timeText = (TextView)findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(timeText);
        }
    }

    /**
     * Moves the playlist's current index to the tapped row, takes the item from the adapter and,
     * when the service is bound, hands it the playlist and starts playback with the track index as
     * an extra. Starting the service before binding lets playback continue after onStop unbinds.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Set the playlist position.
            playlist.setCurrentIndex(position);
        }

        // Get the current item from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Start playback at the selected track.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
            startService(playIntent);

            // updateNowPlayingUi only writes the title while titleText is null, so clearing it
            // here makes the next refresh show the new track's title.
            titleText = null;

            // Bind to the service so we can get status updates, if we aren't already.
            if (!audioBound) {
                bindRequested = true;
                bindService(playIntent,
                        audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Stores the text in statusText before showing it, so the value can be saved in instance state
     * and compared when the player stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleText == null) {
            titleText = (TextView)this.findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager sound types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three constants.
     */
    private String getSoundTypeName(int type) {
        String soundName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundName;
    }

    /**
     * Builds a playlist shell with folder, order, repeat mode and owner class, registers it with
     * the playlist manager and asks the manager to expand the four resource arrays into it and
     * save the result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189206.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio189206_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Radio189206.this);
        expander.folder = "Radio189206/radio_playlist_673157_657151_189206";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getPlaylistOrder();
        // Repeat mode comes from preferences, falling back to OFF when nothing has been stored.
        expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        expander.ownerClassName = getClass().getName();
        Radio189206_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio189206_track_files);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio189206_track_titles);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio189206_track_descriptions);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio189206_track_types);

        // Let the playlist manager know we want it to save the playlist when we're done.
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189206_playlist.json");
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the position saved by savePlaylistPosition. On a fresh start it also plays track
     * 0 when the service is stopped, or paused on another playlist. onServiceConnected runs the
     * same check; whichever first finds both playlist and service clears initialLoad, so the
     * automatic start happens at most once.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio189206);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Apply the last-saved list position, if available.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Defaults to the first row when no position has been saved.
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                // See if the audio service's playlist is the same as our own.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                initialLoad = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age.
     * PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED adopts the playlist and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189206.PlaylistManager.action.LOAD", null, this,
                Radio189206_PlaylistManager.class);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189206_playlist.json");
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate spinner and the flag
     * is cleared since nothing is left pending; without it, the flag records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the refresh item's normal icon and drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        refreshSpinning = false;
    }

    /**
     * Order precedence: the stored preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. For example, with nothing stored and no playlist yet, a bound service
     * decides; with none of these, SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder playlistOrder = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;

        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.order;
            } else if (audioService != null) {
                playlistOrder = audioService.getPlaylistOrder();
            } else {
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * Saves the first fully visible row so refreshList can scroll back to it, plus the player
     * state and current track when a playlist exists. NO_POSITION, which is returned for example
     * when no row is entirely visible, is stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Save last list position in playlist settings.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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
     * The intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the save service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zentetix.maro2107.Radio189206.PlaylistManager.action.SAVE", null, this,
                Radio189206_PlaylistManager.class);
        intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189206_playlist.json");
        Radio189206_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays from it.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no playlist in the service there is nothing to match, and newPlaylist is handed
            // over unchanged.
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing some other playlist: leave it untouched and
                        // return before setPlaylist.
                        return;
                    }

                    // Keep the service's current index when it still points at the track the
                    // service is playing; otherwise look the playing item up in newPlaylist, first
                    // as an item and then by URI, and use -1 when nothing is playing. For example,
                    // a track at index 4 that moved to 6 after a reload is found again at 6.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Telephony counts as present when no TelephonyManager is returned or the phone type is
     * anything but PHONE_TYPE_NONE; only a reported PHONE_TYPE_NONE yields false.
     */
    private boolean hasTelephony() {
        boolean wifiOnly;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            wifiOnly = false;
        } else {
            wifiOnly = true;
        }

        return !wifiOnly;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds the share text for an item: title, then artist, album and year in parentheses
     * separated by commas, then the URI. For example title "Song", artist "Band", no album and
     * year "1999" give "Song (Band, 1999)" followed by a space and the URI. Without a title only
     * the URI is used; the result is wrapped in the listening_to string even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder sb = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean HAS_AUTHOR = (author != null && author.length() > 0);
                final boolean HAS_ALBUM = (album != null && album.length() > 0);
                final boolean HAS_YEAR = (year != null && year.length() > 0);
                sb.append(title);

                if (HAS_AUTHOR || HAS_ALBUM || HAS_YEAR) {
                    sb.append(" (");

                    if (HAS_AUTHOR) {
                        sb.append(author);

                        if (HAS_ALBUM) {
                            sb.append(", ").append(album);
                        }

                        if (HAS_YEAR) {
                            sb.append(", ").append(year);
                        }
                    } else if (HAS_ALBUM) {
                        sb.append(album);

                        if (HAS_YEAR) {
                            sb.append(", ").append(year);
                        }
                    } else { // HAS_YEAR
                        sb.append(year);
                    }

                    sb.append(")");
                }

                if (item.hasUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }

                    sb.append(item.uri);
                }
            } else {
                // Fall back to the URL.
                String currentUrl = item.uri;

                if (currentUrl != null && currentUrl.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Acts only while bound and playing this playlist. The title is written only when titleText is
     * null, the time comes from the service's position (-1 shows "0:00"), and while playing
     * progressUpdater is scheduled one second ahead; the play and pause buttons are updated last.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null) {
                    // Update the title text.
                    setTrackTitle(audioService.getTrackTitle());
                }

                // Update the time text.
                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                // postDelayed runs through the view's message queue, so the time view must exist
                // to schedule the updater.
                if (audioService.isPlaying() && timeText != null) {
                    // Start monitoring the progress while playing.
                    timeText.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Each entry's group ID names the action and its item ID carries the row index, which
     * onContextItemSelected decodes. Only valid indexes get entries; the track info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu && hasTelephony()) {
                    contextMenu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    contextMenu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    contextMenu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    contextMenu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item ID is the row index and the group ID selects the action. Groups 1 to 3 start the
     * set-as-sound flow, 4 shares, 6 shows track info, 11 to 13 download or cancel a download, 14
     * to 17 play, pause or stop, 18 clears progress and 19 deletes the cached file; unknown groups
     * and an index of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int index = menuItem.getItemId();
        Intent shareIntent;

        if (index == -1) {
            // Allow the base class to handle it if our list didn't take action.
            return super.onContextItemSelected(menuItem);
        } else {
            // Get the item's group ID to see which menu item was selected.
            final int groupId = menuItem.getGroupId();

            // Based on the selected menu item, perform the desired action.
            switch (groupId) {
                case 1:
                    // The flag is checked again so an entry whose menu flag is off does nothing
                    // even if its group arrives.
                    if (showRingtoneMenu) {
                        // Write-settings access is obtained first when missing; requestAndSetSound
                        // then handles storage permission and the actual change.
                        if (canWriteSettings()) {
                            requestAndSetSound(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;

                case 4:
                    if (showShareMenu) {
                        shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedAudio = playlist.getItem(index);

                            if (selectedAudio != null) {
                                String selectedTrackText = buildNowPlayingText(selectedAudio);

                                // Fallback share text naming the app.
                                if (selectedTrackText.length() == 0) {
                                    selectedTrackText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTrackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The selected item becomes the pending lookup and showDialog(3) shows the
                // progress dialog; onPrepareDialog for id 3 then starts the lookup that reads
                // pendingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            item.type.isLive();
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads only cacheable, non-live items: through the bound cache service when
                // available, otherwise by starting the cache service with a DOWNLOAD intent. Group
                // 11 passes true where the intent path sets AUTOPLAY true; group 12 passes false
                // in both places.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        // See if the item is cacheable and is not live.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        // See if the item is cacheable and is not live.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                // Pause is sent only when the row is the current track of the playlist the service
                // is playing, so pausing another row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                // Stop follows the same current-track-of-the-same-playlist rule as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (samePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // For the current track of the service's playlist the player is reset and the
                // cache progress set to 0; for any other row only the cache progress is reset,
                // which needs the cache service. The list is redrawn only when something was
                // cleared.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean cleared;

                        if (playlist.isSameAs(currentPlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            // Remove the item from the cache.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            cleared = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            cleared = true;
                        } else {
                            cleared = false;
                        }

                        if (cleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or by starting it with
                // a DELETE intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default: {
                    // Allow the base class to handle it if none of our other cases matched.
                    return super.onContextItemSelected(menuItem);
                }
            }
        }

        // Returning true tells the framework the selection was consumed.
        return true;
    }

    /**
     * On connect, the service is stored, the UI refreshed and the blinker started if this playlist
     * is paused. The playlists are then reconciled: an empty service playlist gets this one, a
     * playlist that is the same makes the activity adopt the service's instance, and a different
     * one is left alone. Finally the one-time automatic start for a fresh activity runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder)binder).service.get();

            audioBound = true;

            updateNowPlayingUi();

            // Start the blinker if the player is paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // After this assignment both sides hold one object, so index or order
                        // changes made through either reference are seen by the other.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Replace the adapter's playlist with the one we've received from the audio service.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        // Plays from the first track when nothing is playing, or when the service
                        // is paused on a different playlist.
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service loads this activity's cache data file.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();

            cacheBound = true;
            audioCacheService.loadCache("Radio189206_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the time text visibility to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeText may be null before the layout provides it. When blinkVisible is false the
            // text is hidden and the flag flips to true, and the next tick shows it; stop callers
            // force the view visible because the timer may stop during a hidden phase.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar and time text, or "0:00" when the
     * position is -1. While the service is playing it reposts itself one second later, on the seek
     * bar when there is one and on the time view otherwise, so the ticks end on their own once
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // Reset the progress bar and time text if we aren't playing.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // Keep the progress updater going while we're playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Keep the progress updater going while we're playing.
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Order matters: the control strip is inflated before the buttons are looked up, the recycler
     * and layout manager exist before refreshList can run, and saved state is read before choosing
     * how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Radio189206_activity_title);

        // The music controls come from a ViewStub; NO_ID lets the inflated layout keep its own ID,
        // and a failed inflate hides the stub.
        ViewStub controlStrip = (ViewStub)findViewById(R.id.music_controls);

        if (controlStrip != null) {
            controlStrip.setLayoutResource(R.layout.radio_controls);
            controlStrip.setInflatedId(View.NO_ID);

            if (controlStrip.inflate() == null) {
                controlStrip.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve the performance of the RecyclerView since we know its size is fixed.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        // Restores the track info dialog state, the status text and the refresh action flags from
        // a previous instance.
        if (savedInstanceState != null) {
            // Get the track info dialog's state, including a pending track info request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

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

            // Get the action bar progress status.
            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // True only for a fresh start, so the automatic first-track playback never happens after
        // recreation.
        initialLoad = savedInstanceState == null;

        // When the manager is idle, an expandable playlist is requested with loadPlaylist and a
        // plain one is built here from the resource arrays. When the manager is already working,
        // its broadcast will deliver the playlist, so only the flags are set (for a fresh start)
        // and a running expansion keeps its spinner.
        if (!Radio189206_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio189206_track_types,
                    R.array.Radio189206_track_files);

            if (playlistExpandable) {
                // Let the activity know we need to enable the refresh action.
                needRefresh = true;

                // A normal start accepts a saved playlist up to a day old; while the track info
                // dialog is showing or being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Radio189206.this);
                expander.folder = "Radio189206/radio_playlist_673157_657151_189206";
                expander = expander.withResources(this,
                        R.array.Radio189206_track_files,
                        R.array.Radio189206_track_titles, R.array.Radio189206_track_descriptions,
                        R.array.Radio189206_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                expander.ownerClassName = getClass().getName();

                // Built synchronously, so refreshList can attach it to the adapter at once.
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio189206_track_types,
                        R.array.Radio189206_track_files);
                needRefresh = playlistExpandable;
            }

            // Continue showing progress for in-progress playlist expansion.
            if (Radio189206_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removed. Dialog 2 shows track info
     * in trackInfoView, and closing it by OK or cancel clears showingTrackInfo so it is not
     * restored. Dialog 3 is an indeterminate progress dialog whose cancellation stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels the running lookup, forgets the pending item and removes the
                        // dialog so the next lookup builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Pins the share action with its icon, or removes it when sharing is off. The refresh item is
     * kept only when needRefresh is set, and a spinner requested before the menu existed is
     * applied now. The base class's three-argument overload produces the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Load the specialized menu resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);

            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set the share action's icon.
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner was requested before refreshItem existed; now it can be shown.
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels any lookup and drops the service reference; unbinding is done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's title and the current item's URI when the service
     * has a track, otherwise from the playlist's current item, falling back to the app name.
     * Shuffle items leave handled false so the base class also sees them, and any item not handled
     * here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String currentTrackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getTrackTitle();

                    // The no_track placeholder is not shared as a title.
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        currentTrackText = getString(R.string.listening_to, currentTrack);
                    }

                    // Add the link if available.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText += " ";
                        }

                        currentTrackText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (currentTrackText.length() == 0) {
                    // Use the default message if we're not playing anything at the moment.
                    currentTrackText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save the last position so that we can restore it when we return after expansion.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // This screen always answers this item with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the stored list position current for the next refreshList.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For id 2 each optional section (artist, album, year, stream info,
     * description) is shown only when its field is non-empty, and the description restores the
     * saved scroll position. For id 3 the lookup starts by item kind: live items fetch stream
     * metadata unless their URI matches lastBadHtml, asset items read tags from the bundled file,
     * and others read tags from the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text has been laid
                            // out; scrolling immediately could be limited by the old content
                            // height.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ItemInfoTask shoutcastTask = new ItemInfoTask(new ShoutcastCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoDialogListener tagListener = new TrackInfoDialogListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The asset path joins the playlist folder and the item's file name
                            // with "/", or uses the file name alone when the folder is null or
                            // empty.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask tagTask = new RemoteInfoTask(tagListener);
                        trackInfoTask = tagTask;
                        tagTask.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // No pending item to look up, so an error runnable is posted instead.
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types set by requestAndSetSound. A grant applies
     * that sound to the pending row; a denial does nothing. The pending state is cleared
     * afterwards in every case, so a retry starts from the menu.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the manager's last status decides: EXPANDED expands again and
     * SAVED reloads the file with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio189206_PlaylistManager.getStatus(this);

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
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the dialog is showing; otherwise
     * the last stored value is saved unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on each start.
        streamType = PodcastPreferences.getPlayMode(this);

        // Binding happens once per start; bindRequested covers the gap until onServiceConnected
        // sets audioBound.
        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the same player type value that is set on the service
            // elsewhere in this class.
            intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers state changes, now-playing text, position, track change and errors from the audio
        // service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
            filter.addAction("com.zentetix.maro2107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers load, not-loaded, save, expansion and error replies from this activity's playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected refreshes again.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio189206_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound || bindRequested) {
            // unbindService is also called when only bindRequested is set, because a requested but
            // not yet connected binding is still registered under this connection.
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the control strip keeps its color; the
        // foreground, -1 included, goes to applyToolbarTheme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access is now granted and a request is
        // pending, the flow continues with the storage permission step; otherwise it is abandoned.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Continue the process of setting a sound type for the selected track.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives both the success and the error broadcast of SetRingtoneService and changes nothing
     * on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
                // Nothing to do.
            } else if ("com.zentetix.maro2107.SetRingtoneService.ERROR".equals(actionString)) {
                // Nothing to do.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED converts
     * the state name with PlayerState.valueOf and updates the title, buttons, blinker, seek bar
     * and time, then redraws all rows. Position, now-playing text and error broadcasts update the
     * time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts for the playlist we're showing are of interest.
            if (isPlayingThisPlaylist()) {
                if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
                    intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            // Preparing counts as playing for the buttons, so pause shows while
                            // the stream starts.
                            updatePlayButtons(true);

                            // Stop the blinker.
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            updatePlayButtons(false);

                            // Stop the blinker.
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            // Clears the title on stop unless it is already the no-track
                            // placeholder.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        case Playing: {
                            updateNowPlayingUi();
                            updatePlayButtons(true);

                            // Stop the blinker.
                            if (blinkTimer != null && timeText != null) {
                                blinkTimer.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        // While paused the play button returns and the time text blinks.
                        case Paused: {
                            updatePlayButtons(false);

                            // Start the blinker.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position defaults to 0 when the extra is missing.
                        int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTitle = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no-track placeholder; a non-empty text arriving
                    // while stopped becomes empty when the title shows something other than the
                    // placeholder.
                    if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                        nowPlayingTitle = getString(R.string.no_track);
                    } else {
                        boolean isStopped = audioService != null &&
                                audioService.getState() == AudioService.PlayerState.Stopped;

                        // Don't bring back a title once the UI has been reset for a stopped player.
                        if (isStopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingTitle = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingTitle);
                } else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reapply
     * repeat mode and order from preferences, reconcile it with the service and rebuild the list.
     * LOADED also saves it and refreshes the now-playing UI and blinker; EXPANDED hides the
     * spinner. PLAYLIST_NOT_LOADED falls back to expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
                // See whether the audio service is using our playlist.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

                // Get the loaded playlist from the playlist manager.
                Playlist tempPlaylist = Radio189206_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // Update the playlist properties.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Reconciliation runs before the list is rebuilt so the current index the
                    // adapter reads already matches the service.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Start the blinker if the player is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
                expandPlaylist();
            } else if ("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
                // See whether the audio service is using our playlist.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

                // Get the expanded playlist from the playlist manager.
                Playlist tempPlaylist = Radio189206_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;

                    // Update the playlist properties.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no expanded playlist was returned.
                hideRefreshProgress();
            } else if ("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
                // Nothing to do.
            } else if ("com.zentetix.maro2107.Radio189206.PlaylistManager.broadcast.ERROR".equals(actionString)) {
                String status = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            // Remove the progress indicator.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at its current index (0 without a
     * playlist). Prev and next go through the service when it plays this playlist; otherwise they
     * move the local playlist's index and redraw. The shuffle indicator toggles order, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If we're playing this playlist, let the player go to the previous track.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist returned true, so audioService is non-null here.
                    Intent goBackIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(goBackIntent);
                } else {
                    // Set the previous playlist index.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent goNextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(goNextIntent);
                } else {
                    // Set the next playlist index.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle is based on the effective order from getPlaylistOrder, so with nothing
                // stored and no playlist the first tap turns shuffle on.
                if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With nothing stored the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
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
        // Names of the classes that may act as this activity's parent, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with "material" as its second argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist, reading
     * activity, which must be assigned before execute. Cached entries whose file is missing, or
     * every cached entry when keepCached is off, are marked incomplete. With the audio service
     * bound, queued items may be downloaded, stale PLAYING or STREAMING states become STOPPED and
     * the current item gets its live state. onPostExecute redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Radio189206 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownloadQueuedItems = CacheSettings.autoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the now playing item from the service.
                    AudioItem currentItem;

                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, isCurrentItem is only used
                        // together with isPlayingThisPlaylist, which is false, so the current item
                        // never gets a live state.
                        currentItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();

                    // The loop checks isCancelled on each pass so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Mark items whose file is no longer available as not downloaded.
                                if (cacheItem.cached && !(keepCached && activity.hasCachedFile(itemUri))) {
                                    activity.audioCacheService.setComplete(itemUri, false);
                                    hasChanged = true;
                                }

                                CacheItem.CacheState audioState = cacheItem.state;

                                if (autoDownloadQueuedItems && audioState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (audioState == CacheItem.CacheState.PLAYING || audioState == CacheItem.CacheState.STREAMING) {
                                    // The player isn't playing this item.  Set the state to stopped.
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The item now playing gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; other states leave
                            // it unchanged.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        hasChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        hasChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            // Mark items whose file is no longer available as not downloaded.
                            if (activity.audioCacheService.containsItem(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).cached
                                    && !(keepCached && activity.hasCachedFile(itemUri))) {
                                activity.audioCacheService.setComplete(itemUri, false);
                                hasChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(hasChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // Cancelled runs or runs with no changes leave the list as it is.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
