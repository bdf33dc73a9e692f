/*
 * Playlist screen that lists the tracks of one bundled playlist and mirrors the state of a bound
 * AudioService in its play, pause, stop, seek and time controls. The playlist comes either
 * straight from resource arrays or, when expandable, from Radio189201_PlaylistManager, whose
 * PLAYLIST_* broadcasts swap a new Playlist into the field, the service and the adapter. Service
 * broadcasts change the controls only while isPlaybackActive() says the service holds this
 * screen's playlist. Track info uses dialog 3 as a progress dialog while a task fetches data, and
 * dialog 2 to show the fields that callbacks fill in. Receivers and the service binding live
 * between onStart and onStop.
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
 * Also acts as the click listener for the control buttons, and as the item click and context-menu
 * listener handed to each PlaylistAdapter it creates.
 */
public class Radio189201 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// ====== INNER CLASSES ==========
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Runs for every action registered in onStart. Nothing is done unless this screen's
		 * playlist is the one loaded in the service, so broadcasts about another playlist leave
		 * these controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaybackActive()) {
				// Handle service status messages

				if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.zentetix.maro2107.extra.STATE");
					int playerType = intent.getIntExtra(
							"com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the STATE extra is missing or names no PlayerState,
					// so the sender must put an exact constant name.
					AudioService.PlayerState state = AudioService.PlayerState
							.valueOf(stateName);
					switch (state) {
					// A new track is being prepared: the title comes from the service, the buttons
					// show pause, and both the seek bar and the time restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();
						// The title is blanked only when it is not already the no-track text, so
						// that message survives a stop.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// While paused, the time text blinks via blinkTimer until another state calls
					// stopBlinking.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so the adapter can reflect the new
					// service state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
					// The same SEEK_POSITION value feeds both the seek bar and the formatted time;
					// when no seek bar is attached, only the text changes.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra(
								"com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlaying = intent
							.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track string. A real text is
					// replaced by blank while the service is stopped, unless the title already
					// shows no-track.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Only a non-null ERROR_MESSAGE replaces the title; an error without one
						// leaves it as is.
						setTrackTitle(errorMessage);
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
			} else if ("com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's current
		 * playlist, NOT_LOADED starts an expand, and ERROR with ERROR_EXPANDING only stops the
		 * refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// held the old playlist (or none), not the new one.
				boolean matchesService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				// The new playlist inherits the stored repeat mode, default OFF, and the order
				// from getPlaylistMode, so user choices survive a reload.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist playlistFromManager = Radio189201_PlaylistManager
						.getCurrentPlaylist();
				// A null current playlist means nothing was loaded; the screen then keeps its old
				// list.
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					// The service is updated first, then the adapter swaps in the new list, then
					// the playlist is handed back to the manager to be saved.
					updateServicePlaylist(playlist);

					// Replace the adapter with the new one.

					refreshAdapter();
					savePlaylist();

					// updateServicePlaylist can return early without giving the service the new
					// list, so a service that matched is set explicitly here as well.
					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// A paused service gets the blinking time back after the list was rebuilt.
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Unable to load. Create a new playlist.
				refreshPlaylist();
			} else if ("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as LOADED but without saving. The spinner is hidden whether or not
				// a playlist arrived.
				boolean matchesService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist playlistFromManager = Radio189201_PlaylistManager
						.getCurrentPlaylist();
				if (playlistFromManager != null) {
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					updateServicePlaylist(playlist);

					// Replace the adapter with the new one.

					refreshAdapter();

					if (matchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING has an
				// effect, which is hiding the refresh spinner.
				String statusName = intent
						.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Background pass that reconciles AudioCacheService entries with the playlist and the playback
	 * state. The activity field must be set before execute. The Boolean result tells onPostExecute
	 * whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio189201 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			// Sync audio cache. Delete files that are not needed and start
			// download of needed files.
			boolean changed = false;
			// Nothing runs without both a playlist and a bound cache service; changed then stays
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.autoDownload();
				if (activity.audioService != null) {
					boolean matchesService = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, matchesService is false, which by
					// itself blocks the now-playing status updates below; a placeholder item is
					// compared instead of the service's item.
					AudioItem nowPlaying = matchesService ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checking cancellation per item lets onStop's cancel(true) end the loop
						// early.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							boolean isNowPlaying = item
									.matches(nowPlaying);
							if (activity.audioCacheService.containsItem(path)) {
								CacheItem cacheItem = activity.audioCacheService
										.getItem(path);
								// An entry marked cached loses that mark unless keepCached is set
								// and the file still exists. For example, with keepCached false
								// every cached entry is set incomplete.
								if (cacheItem.cached
										&& !(keepCached && activity
												.isCached(path))) {
									activity.audioCacheService.setComplete(path,
											false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded only when auto download is on and
								// the item is cacheable and not live.
								if (autoDownload
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.type.isLive()) {
										activity.audioCacheService
												.download(item.uri, false,
														false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!matchesService || !isNowPlaying)) {
									// Entries still marked playing or streaming that are not the
									// service's current item are set to stopped, clearing status
									// left from an earlier track.
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item takes its status from the service:
							// streaming or playing while playing, paused while paused. A stopped
							// service leaves the status unchanged.
							if (matchesService && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												path, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
												path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cached mark is reconciled; no playback
					// status is touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String path = item.uri;
							if (activity.audioCacheService.containsItem(path)
									&& activity.audioCacheService
											.getItem(path).cached
									&& !(keepCached && activity
											.isCached(path))) {
								activity.audioCacheService.setComplete(path,
										false);
								changed = true;
							}
						}
					}
				}
			}

			// Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean changed = (Boolean) resultObject;
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// ======== VARIABLES =============

	private static boolean initialFlag = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not looked up yet. onCreate fills it from AppInfo, and the share text uses it as a
	 * fallback.
	 */
	int appNameResId = -1;
	private int toolbarColor;
	private String statusText;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
	 * waiting on a permission; -1 in either means none. They outlive the dialogs and the settings
	 * screen so the request can resume.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * The start value is replaced in applyThemeColors when an explicit color is given or a toolbar
	 * theme resolves.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceStarting marks a bind in flight, so onStart and playTrack do not bind twice; onStop
	 * unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags gate the ringtone, notification and alarm context-menu entries and their
	 * handlers; all start off.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the Share context-menu entry, while shareMenuVisible keeps the Share
	 * toolbar item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkOn = false;
	/**
	 * Bound to the thread that builds the activity; track info dialog updates are posted through
	 * it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private AudioService audioService;
	private boolean needsInitialLoad;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Each tick shows or hides the time text and then flips blinkOn, so the visibility alternates
	 * on every tick.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Refreshes the position once and reposts itself every second while the service reports
	 * playing, so the chain ends when playback stops. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	// ===== Track Info variables =====
	private View trackInfoView;
	/**
	 * Package-visible so other classes in the package can set them. onPrepareDialog(2) reads them,
	 * and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo and is null when no
	 * fetch is pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; it is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Url whose info fetch last failed; isNewBadHtml compares against it. Volatile so a write from
	 * another thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource tracks need expanding. The playlist then comes from the manager and
	 * is saved on stop, instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean needsInitialLoadPending;
	private boolean retainingInstance;

	/**
	 * Set up in onCreate. Several handlers call getAdapter on it without a null check, so it must
	 * exist before any broadcast or click arrives.
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheManager audioCacheManager;
	private CacheSyncTask cacheTask;

	/**
	 * Refresh toolbar item; null when the menu is not created yet or has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows it then.
	 */
	private boolean startProgressWhenReady;

	// ======== METHODS =============

	static void showTrackInfo(Radio189201 radio, AudioItem item,
			ShoutcastInfo info) {
		// Static bridge so classes outside this one can reach the private showTrackInfo.
		radio.showTrackInfo(item, info);
	}
	/**
	 * Static shortcuts that clear the pending item, drop the task reference and reset the dialog
	 * scroll to the top.
	 */
	static void clearPendingTrackInfoItem(Radio189201 radio) { radio.pendingTrackInfoItem = null; }
	static void clearTrackInfoTask(Radio189201 radio) { radio.trackInfoTask = null; }
	static void resetTrackInfoScrollY(Radio189201 radio) { radio.trackInfoScrollY = 0; }

	/**
	 * Builds share text for one item: the title, then artist, album and year in parentheses, then
	 * the uri. For example, title Song, artist A and year 1999 with no uri give Song (A, 1999).
	 * With no title, the uri alone (or an empty string) is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		String title = "";
		String path = "";

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of artist, album or year is non-empty,
				// with the parts joined by a comma and a space.
				if (haveArtist || haveAlbum || haveYear) {
					sb.append(title);
					sb.append(" (");
					if (haveArtist) {
						sb.append(artist);
						if (haveAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (haveAlbum) {
						sb.append(album);
						if (haveYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (haveYear) {
						sb.append(year);
					}
					sb.append(")");
					title = sb.toString();
				}

				// The uri is appended after a space, so a titled track with a uri ends with that
				// uri.
				if (item.hasUri()) {
					sb.setLength(0);
					if (title.length() > 0) {
						sb.append(title);
						sb.append(" ");
					}
					sb.append(item.uri);
					title = sb.toString();
				}
			} else {
				// No title: fall back to the uri, or to an empty string when the uri is null or
				// empty.
				path = item.uri;
				if (path != null && path.length() > 0) {
					title = item.uri;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked with the material key through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Stores the request first, because the rationale dialog, onRequestPermissionsResult and
	 * onActivityResult all read the pending fields later. With permission already granted it
	 * dispatches at once: 1 ringtone, 2 notification, 3 alarm, and anything else does nothing.
	 */
	private void requestStoragePermissionAndSave(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees it,
				// request the permission again.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same listener serves OK and Cancel; anything but the positive button
						// drops the pending request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Radio189201.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {

			// Permission has already been granted

			switch (requestCode) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// Cleared after dispatch so a later permission result cannot replay this request.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit. onCreate
	 * passes 0 when track info is being shown or restored and one day otherwise; onRestart passes
	 * one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.zentetix.maro2107.Radio189201.PlaylistManager.action.LOAD", null, this,
				Radio189201_PlaylistManager.class);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
				"Radio189201_playlist.json");
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once on the calling thread, then posts the dialog update to the
	 * handler. Shoutcast data, when present and not the empty instance, adds the song title under
	 * the item title and a status block with online state, listeners, peak, max and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Get track info and show in a dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			Runnable showInfoRunnable = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The identity comparison with ShoutcastInfo.empty() treats that shared
					// instance like null: title only and no shoutcast section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						StringBuilder sb = new StringBuilder();
						// With a song title, the dialog title becomes the item title, a blank
						// line, then the song title.
						if (info.getSongTitle().length() > 0) {
							sb.append(item.title);
							sb.append(lineSeparator);
							sb.append(lineSeparator);
							sb.append(info.getSongTitle());
							trackInfoTitle = sb.toString();
						} else {
							trackInfoTitle = item.title;
						}

						sb.setLength(0);
						// Any non-zero online value counts as online.
						if (info.online != 0) {
							sb.append(getString(R.string.metadata_status_online));
						} else {
							sb.append(getString(R.string.metadata_status_offline));
						}
						sb.append(lineSeparator);
						sb.append(getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_peak_listeners,
								info.peakListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_max_listeners,
								info.maxListeners));
						sb.append(lineSeparator);
						sb.append(getString(R.string.metadata_bitrate,
								info.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					// Artist, album and year are cleared so values from a previous item do not
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			};
			handler.post(showInfoRunnable);
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, which may be a
	 * different object, then saves it under PLAYLIST_MODE; commit writes synchronously. A null or
	 * empty message, as the menu handlers pass, skips the toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String toastMessage) {
		if (playlist != null) {
			playlist.order = order;
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.order = order;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		// Show what order is on.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode, to the local playlist, and to
	 * REPEAT_MODE, which new or reloaded playlists read back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save for next time.
		SharedPreferences prefs = getSharedPreferences(
				"com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show what repeat is on.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * with back goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is claimed and this
	 * screen's playlist is in the service. The buttons are looked up lazily in case they were not
	 * found before.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean playing = isPlaying && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path, and an existing file at the cache
	 * service's path for it.
	 */
	private boolean isCached(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * True for a non-null url that differs from the last failing one; a null url counts as not
	 * new. Once lastBadHtml holds a url, asking again for that url returns false, and
	 * onPrepareDialog then shows the dialog without fetching.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * On OK, the system write-settings screen for this package opens with request code 50.
	 * onActivityResult continues the ringtone request if the permission was granted.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zentetix.maro2107"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the service
	 * holds a playlist that differs from this.playlist and is not the same list as the new one,
	 * the method returns without touching the service. Otherwise the current index is carried over
	 * and the player state is copied.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceOldPlaylist = audioService.getPlaylist();
			if (serviceOldPlaylist != null) {
				Playlist.prepare();
				// Compares with the field, which the callers have already set to newPlaylist; an
				// equal list needs no index fix-up.
				if (!serviceOldPlaylist.isEqualTo(playlist)) {
					if (!serviceOldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Use index from old list if the same item, otherwise
					// look the current item up in the new list.
					int index = serviceOldPlaylist.getCurrentIndex();
					// The old index is reused only while it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by uri, giving -1 when absent. For example, an old index 4 that now
					// holds another track leads to a lookup.
					if (index == -1
							|| !AudioItem.isSameTrack(
									serviceOldPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list rejects leaves its current index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playlist records the service's state, which savePlaybackState later stores.
				newPlaylist.playerState = audioService.getState();
			}
			// Whether or not an index was carried over, the service gets the new list and player
			// type 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Before Android M no special permission is needed, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A single Toast is created lazily and reused, with only its text changed per message.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio189201.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * controlColor -1 means the control color is taken from the toolbar theme; if that attribute
	 * does not resolve, primaryColor keeps its previous value. The accent comes from the same
	 * theme, with primaryColor as fallback. The play, pause and stop buttons and the title and
	 * time views are then tinted with primaryColor.
	 */
	private void applyThemeColors(int controlColor) {
		if (controlColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this,
						themeResId));
			}
		} else {
			primaryColor = controlColor;
		}

		accentColor = primaryColor;

		{
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getAccentColor(
						ThemeUtils.themeFor(this, themeResId), primaryColor);
			}
		}

		ImageView imageView;

		// Paint the "play" button.

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the "pause" button.

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Paint the text.

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		// Paint the "time" text.

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		// Paint the "stop" button.

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist is present, the index is valid,
	 * the item is not live, and telephony exists for the phone ringtone type. The first failing
	 * check shows a toast. Only when all pass does SetRingtoneService receive the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Ringtone not set. Let user know.
			Toast.makeText(
					Radio189201.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		} else if (playlist == null) {
			// Ringtone not set. Let user know.
			Toast.makeText(Radio189201.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				// Ringtone not set. Let user know.
				Toast.makeText(Radio189201.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			} else if (item.type.isLive()) {
				// Can't play ringtone from stream.
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG)
						.show();
			} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				// Ringtone not set. Let user know.
				Toast.makeText(Radio189201.this,
						R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
			} else { // Set the ringtone in background
				Intent intent = new Intent(Radio189201.this,
						SetRingtoneService.class);
				intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	/**
	 * Looks the time view up once and caches it; does nothing while the layout lacks it.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the playlist index first, then reads the item through the adapter, so adapter positions
	 * must match playlist indexes. Without a bound service nothing is started.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				// The service receives this playlist and, in the play intent, the track index;
				// autoplay is turned off first.
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio189201.this, audioService.getClass());
				intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);

				startService(intent);
				// Dropping the cached title view makes updateNowPlaying fetch the title from the
				// service again, since it sets the title only when this field is null.
				trackTitleView = null;
				// If the service is not bound yet, the same intent is used to bind, and
				// updateNowPlaying then runs from onServiceConnected.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it and the receivers can
	 * compare it with the no-track string.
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
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Starts a fresh expand. A Playlist built from the current order, repeat mode and folder is
	 * set as the manager's current playlist. The EXPAND intent then carries the resource arrays
	 * and the JSON file name, with save-after-expand on. The result arrives as PLAYLIST_EXPANDED
	 * or ERROR.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent(
				"com.zentetix.maro2107.Radio189201.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio189201_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio189201/radio_playlist_673157_657151_189201";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		expander.ownerClassName = getClass().getName();

		Radio189201_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio189201_track_files);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio189201_track_titles);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio189201_track_descriptions);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio189201_track_types);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
				"Radio189201_playlist.json");

		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row stored by savePlaybackState. On a fresh start with the service known, it plays
	 * track 0 once if the service is stopped or is paused on another playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_radio189201));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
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
				boolean matchesService = playlist.isSameAs(audioService
						.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !matchesService)) {
					playTrack(0);
				}
				// Cleared even when nothing played, so this autoplay runs at most once per fresh
				// start.
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Order resolution: the saved PLAYLIST_MODE, then the local playlist, then the service, then
	 * SEQUENTIAL. A stored name that is no PlaylistOrder makes valueOf throw.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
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
	 * Stores the first fully visible row (0 when none is), plus the playlist state and current
	 * index. These go to this activity's own preferences, not the shared AudioActivity file.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Save the index of the first visible row.
					editor.putInt("listIndex", index);
					// Save the playlist state.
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
	 * The service must exist and hold the same list as this screen; most control updates are gated
	 * on this.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE hides the
	 * ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Connection for AudioService. On connect it syncs the controls, restores blinking for a
	 * paused service, and reconciles the two playlists.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this screen's playlist. A service holding the same list
				// wins and replaces the local one in the field and the adapter. A different list
				// is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Use current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Use service playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					// Check if the adapter needs to be updated.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Fresh-start autoplay with the same rule as in refreshAdapter; whichever runs
				// first with both a service and a playlist clears the flag.
				if (needsInitialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache is loaded from this screen's own cache file as soon as the service
			// connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service
					.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Radio189201_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheManager = null;
		}
	};

	/**
	 * Stopping also forces the time visible so it is not left hidden mid-blink. With no time view,
	 * the timer is left running.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.zentetix.maro2107.Radio189201.PlaylistManager.action.SAVE", null,
				Radio189201.this, Radio189201_PlaylistManager.class);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
				"Radio189201_playlist.json");
		Radio189201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Before the menu exists, the request is remembered in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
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
	 * Also drops any remembered request, so a later menu rebuild shows no spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Acts only while this playlist is in the service. It fills the title if needed and the time,
	 * starts the one-second progress loop while playing, and syncs the play and pause buttons.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				// Each call posts another progressUpdater; each one keeps reposting only while the
				// service plays.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The menu group id selects the action and the item id carries the track position, which
	 * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Request 50 is the write-settings screen. If the permission is now there, the stored
		// request moves on to the storage permission step.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// User granted permission.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSave(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				// User denied permission.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control buttons: play, pause and stop go to the service as intents. Previous and next use
	 * the service while it holds this playlist and otherwise move the local index. The indicators
	 * toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and its current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Radio189201.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex()
							: 0;
					intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Radio189201.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio189201.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the service on another list, only the local playlist index moves and the
				// rows are redrawn; nothing plays.
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							Radio189201.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Previous song.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio189201.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Radio189201.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Next song.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio189201.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffled, so each tap switches to the
				// other state.
				Playlist.PlaylistOrder order = getPlaylistMode();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					// Turn shuffle on.
					Playlist.PlaylistOrder maybeNewOrder = Playlist.PlaylistOrder.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					if (maybeNewOrder != order) {
						setPlaylistMode(maybeNewOrder, message);
					}
				} else {
					// Turn shuffle off.
					Playlist.PlaylistOrder maybeNewOrder = Playlist.PlaylistOrder.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					if (maybeNewOrder != order) {
						setPlaylistMode(maybeNewOrder, message);
					}
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles from the stored mode: OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					// Repeat 1 song.
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Repeat all songs.
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Turn repeat off.
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the playlist position set in
	 * onCreateItemContextMenu. An item id of -1 or an unknown group goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int TRACK_DOWNLOAD_MENU = 11;
		final int TRACK_DOWNLOAD_AND_PLAY_MENU = 12;
		final int TRACK_CANCEL_DOWNLOAD_MENU = 13;
		final int TRACK_PLAY_MENU = 14;
		final int TRACK_RESUME_MENU = 15;
		final int TRACK_PAUSE_MENU = 16;
		final int TRACK_STOP_MENU = 17;
		final int TRACK_PLAY_NOW_MENU = 18;
		final int TRACK_REMOVE_MENU = 19;

		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Ringtone-type requests first need the write-settings permission and then the
				// storage permission; each step stores the request code and position so it can
				// resume later.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSave(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					// Share text comes from formatNowPlaying, with the app-name text as fallback.
					// A missing playlist or item shows an error toast instead.
					String extraText = null;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							extraText = formatNowPlaying(audioItem);
							if (extraText.length() == 0) {
								extraText = getString(
										R.string.listening_to,
										AppInfo.getAppName(this,
												appNameResId));
							}

							/* Create the Intent */
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extraText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				// Track info: the item becomes pending and dialog 3 opens; onPrepareDialog(3)
				// starts the fetch for it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Cases 11 and 12 differ only in the last download flag and the AUTOPLAY extra: true
			// for 11, false for 12. Without a bound cache service, an intent starts
			// AudioCacheService instead. Live or non-cacheable items are skipped.
			case TRACK_DOWNLOAD_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, true);
							} else {
								Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			case TRACK_DOWNLOAD_AND_PLAY_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false,
										false);
							} else {
								Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			case TRACK_CANCEL_DOWNLOAD_MENU:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case TRACK_PLAY_MENU:
				playTrack(position);
				break;
			case TRACK_RESUME_MENU:
				playTrack(position);
				break;
			case TRACK_PAUSE_MENU:
				// Pause and stop apply only to the current track of this playlist in the service.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Radio189201.this, audioService.getClass());
					startService(intent);
				}
				break;
			case TRACK_STOP_MENU:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							Radio189201.this, audioService.getClass());
					startService(intent);
				}
				break;
			case TRACK_PLAY_NOW_MENU:
				// For the service's current track the player is reset. In that case, and whenever
				// a cache service is bound, the cache progress for the track is set to 0 and the
				// rows are redrawn.
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService
							.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean changed;
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Switch to this track now.
						audioService.reset();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						// Update playlist to reflect changes.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case TRACK_REMOVE_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Removal deletes the cached file directly through a bound service, or by
						// a DELETE intent otherwise.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zentetix.maro2107.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the controls, wires the buttons and the list, restores
		// dialog and status state, then obtains the playlist. If the manager is already loading or
		// expanding, its broadcast delivers the playlist; an expandable list is loaded from its
		// saved file; otherwise the list is built from resource arrays right away.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio189201_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With View.NO_ID as inflated id, the inflated controls keep the ids from their own
			// layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		{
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

		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredInfo = false;
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo", false);

			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// True when a fetch was pending or the info dialog was open; it makes the load below
			// pass 0 as the age limit.
			restoredInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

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
					"TrackInfoScrollY",
					0);

			// A saved status text is shown again at once.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay of track 0 is only considered on a fresh start, not after recreation.
		needsInitialLoad = savedInstanceState == null ? true : false;
		if (Radio189201_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only on a fresh start is expandability computed while a load runs; after
				// recreation the saved values are kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio189201_track_types,
						R.array.Radio189201_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio189201_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio189201_track_types,
					R.array.Radio189201_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age limit of 0 when track info is involved, otherwise one day.
				long maxAge = (showingTrackInfo || restoredInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable lists are built directly from the resource arrays and shown at
				// once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio189201/radio_playlist_673157_657151_189201";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio189201_track_files,
						R.array.Radio189201_track_titles,
						R.array.Radio189201_track_descriptions,
						R.array.Radio189201_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
		// recolors later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info fields and dialog 3 is the progress dialog used while
	 * fetching.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// saved as open.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and drops its state; with
					// no task running, cancel only dismisses the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						Radio189201.this.removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is shown as an action with an icon, or removed when shareMenuVisible is off.
		if (shareMenuVisible) {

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

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is shown now.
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Cancels any info fetch and drops the service reference; the binding itself is released in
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:

			// Share text: with a service track, listening_to with the service title (skipped when
			// that is the no-track string) plus the item uri; otherwise the local current item
			// through formatNowPlaying. An empty result falls back to the app name.
			String extraText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					extraText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (extraText.length() > 0) {
						extraText = extraText + " ";
					}
					extraText = extraText + audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				extraText = formatNowPlaying(playlist.getCurrentItem());
			}

			if (extraText.length() == 0) {
				extraText = getString(R.string.listening_to,
						AppInfo.getAppName(this, appNameResId));
			}

			/* Create the Intent */
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
			startActivity(shareIntent);

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Radio189201.this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			refreshPlaylist();
			handled = true;
			break;
		// These two leave handled false, so super also receives the item.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Dialog 2 is filled from the track info fields: the title or a no-title string, then
		// artist, album, year, shoutcast and description. Each of these has its heading and line
		// hidden when the value is null or empty.
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View view;

					textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					view = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					view = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText
									.setVisibility(View.VISIBLE);

							// Scrolling is posted to the view's queue rather than done now, so it
							// runs after the text has been set; the offset is the saved
							// trackInfoScrollY, which is 0 for a new item.
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Dialog 3 starts the fetch for the pending item. Live items ask for shoutcast data
			// unless their url failed last, assets are read from the app's assets, and anything
			// else is fetched remotely. A null pending item posts the error runnable instead.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// Get shoutcast info from stream.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Radio189201ShoutcastCallback callback = new Radio189201ShoutcastCallback(
								this, item);
						ItemInfoTask task = new ItemInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// A url that failed before is not retried; the dialog shows empty
						// shoutcast info.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					Radio189201TrackInfoDialogListener callback = new Radio189201TrackInfoDialogListener(
							this, item);

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							// The asset path gets the playlist folder as a prefix when the folder
							// is non-empty; for example, folder F and uri a.mp3 give F/a.mp3.
							String assetFolder = playlist.folder;
							if (assetFolder != null) {
								if (!"".equals(assetFolder)) {
									assetPath = assetFolder + "/" + assetPath;
								}
							}
							AssetFileDescriptor assetFile = getAssets()
									.openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Update activity.
							if (handler != null) {
								handler.post(new Radio189201ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// Update activity.
				handler.post(new Radio189201TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the request code back to a ringtone type and acts only if the first result is granted;
	 * an empty result array, as on cancel, does nothing. The pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable list, an EXPANDED manager status starts a refresh, SAVED reloads
	 * with a one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio189201_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch item, the last failing url, the dialog fields, the menu flags and
	 * the status text; onCreate reads them back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					pendingTrackInfoItem);
		}
		// Save last bad HTML.
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info dialog.

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// TrackInfoScrollY is stored and onCreate gets 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				// Save scroll position.
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds AudioService once with START and player type 3, registers the
	 * three receivers if they are not registered yet, and refreshes the now-playing controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayMode(this);
		// Both flags are checked so a bind already under way is not repeated.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// Bind the audio service.

			Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null,
					Radio189201.this, AudioService.class);
			intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for messages from AudioService.

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.zentetix.maro2107.broadcast.STATE_CHANGED");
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
					"com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.maro2107.Radio189201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		{
			updateNowPlaying();
		}
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is busy, cancels the cache
	 * task, unbinds, unregisters the receivers, and drops cached views so the next start looks
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio189201_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			// Unbinding while only starting also covers a bind whose connection has not arrived
			// yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
	 * A real primary color paints the controls background. The accent is passed to
	 * applyThemeColors, where -1 again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ============ END OF METHODS ================

}
