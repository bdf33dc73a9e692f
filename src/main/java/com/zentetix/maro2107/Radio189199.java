/*
 * Runs a radio playlist screen by binding to AudioService and driving it with intents, then
 * mirrors the service's broadcasts into a title line, an elapsed-time label and play/pause
 * buttons. The playlist comes from one of two places. It is built at once from resource arrays,
 * or, when it is expandable, it is loaded, expanded and saved through Radio189199_PlaylistManager,
 * whose broadcasts return the result through that manager's static current playlist. onStart binds
 * the service and registers three receivers, and onStop undoes both, so UI updates arrive only
 * while the activity is started. A row context menu offers track info dialogs, sharing, cache
 * downloads, and setting a track as a ringtone, notification or alarm sound once the permissions
 * are granted.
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

public class Radio189199 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Turns the service's broadcasts into UI changes. Every action is ignored unless the service
	 * currently holds a playlist that isSameAs this activity's, so playback started from another
	 * playlist never moves this screen's time label or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
					intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a name that is not a PlayerState
					// constant, and it throws NullPointerException when the STATE extra is
					// missing, so each STATE_CHANGED broadcast must carry a valid state name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
					switch (state) {
					case Stopped:
						// Reset progress to 0
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// The blink runnable may have left the time label INVISIBLE on its last
						// tick, so after stopping the timer the label is forced back to VISIBLE.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track
						// message, which is kept so an empty playlist stays explained.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Update the now playing panel, update the play/pause buttons, 
						// and start the progress updater
						isSeekEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused is the only state that starts the blink timer; Stopped, Playing
						// and Preparing all stop it and restore the label.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						// During Preparing the pause button already shows and the time resets to
						// 0:00, because a new track is about to start and the user can pause while
						// it buffers.
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
					}
					// The list rows are redrawn after every state change, whatever the new state
					// is.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra defaults to 0; with no seek bar only the
						// time text is updated.
						int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						isTimeDisplayEnabled();
						int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextEnabled();
					String trackTitle = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no_track message. Non-empty text is
					// blanked instead when the service is stopped and the title is not already the
					// no_track message, so a stopped player never shows stale now-playing text.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
					setTrackTitle(trackTitle);
				} else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; without one, the title is left as it
					// was.
					String message = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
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

	/**
	 * Reacts to the background playlist manager. The loaded or expanded playlist is never read
	 * from the intent but from Radio189199_PlaylistManager.getCurrentPlaylist(), so a null there
	 * means nothing changes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before playlist is replaced, so it compares against the old
				// list: the service takes the new one only if it had no playlist or was already on
				// the one this screen showed.
				boolean sendToService = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode and order come from the shared preferences file, so the user's
				// stored choices override whatever the loaded playlist carried. An unrecognised
				// stored name makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio189199_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The freshly loaded list is saved straight back, now with the preference
					// values applied; the expanded branch below skips this because expandPlaylist
					// asks the manager to save after expanding.
					savePlaylist();
					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					// When the service is paused on this playlist, the blinking time label is
					// restarted so the paused state shows after a reload.
					if ((audioService != null) &&
						isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlayerState.Paused)
					) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					isAutoPlayEnabled();
				}
			} else if ("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no playlist could be loaded, a full expansion from resources follows, and
				// that also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sendToService = (audioService != null) &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder playlistMode = getPlaylistMode();
				Playlist newPlaylist = Radio189199_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoPlayEnabled();
				}
				// The spinner stops even when getCurrentPlaylist() returned null.
				stopRefreshSpinner();
			} else if ("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status key lacks the Radio189199 segment that the action names carry. Only
				// ERROR_EXPANDING stops the spinner; any other status leaves it running, and an
				// unknown status name makes valueOf throw.
				String status = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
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
			isAutoPlayEnabled();
		}

	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with the
	 * service's playback state. activity must be assigned before execute(), since doInBackground
	 * dereferences it without a check. It reads the activity's playlist and services from the
	 * worker thread.
	 */
	final class PlaylistCacheCheckTask extends AsyncTask<Void, Void, Boolean> {
		Radio189199 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With keepCached false, exists is always false, so every record marked cached is
				// reset by setComplete(key, false) and changed becomes true.
				boolean keepCached = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.autoDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in as the
					// current item; the status updates further down also require samePlaylist, so
					// they are skipped either way.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem audioItem;
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// The cancelled flag is checked once per row, so cancel(true) from onStop
						// ends the loop at the next item.
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (activity.cacheService.containsItem(key)) {
								CacheItem item = activity.cacheService.getItem(key);
								if (item.cached) {
									boolean exists = keepCached && activity.cacheService != null && key != null && key.length() > 0? (new File(activity.cacheService.getPath(key))).exists() : false;
									if (!exists) {
										// File no longer exists
										activity.cacheService.setComplete(key, false);
										changed = true;
									}
								}
								CacheItem.CacheState cacheItemState = item.state;
								// Queued items start downloading only when auto-download is on and
								// the item is cacheable and not live; download(uri, false, false)
								// is the same call that context menu group 12 makes.
								if (autoDownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a row that is no longer
									// the service's current item is reset to STOPPED.
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This runs outside the containsItem check, so the current item's
							// record is written even if the cache had no entry for it. Playing and
							// streaming gives STREAMING, playing from a file gives PLAYING, paused
							// gives PAUSED, and stopped writes nothing.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service only the missing-file check runs, and cache
					// states are left alone.
					AudioItem audioItem;
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.cacheService.containsItem(key)) {
								CacheItem item = activity.cacheService.getItem(key);
								if (item.cached) {
									boolean exists = keepCached && activity.cacheService != null && key != null && key.length() > 0? (new File(activity.cacheService.getPath(key))).exists() : false;
									if (!exists) {
										// File no longer exists
										activity.cacheService.setComplete(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// changed is true when any record was modified, and onPostExecute then redraws the
			// list.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground always returns a non-null Boolean, so the unboxing here cannot fail.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean firstRun = true;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not resolved yet; onCreate fills it in once, and sharing uses it to name the app.
	 */
	int appNameResId = -1;

	private int toolbarColor;

	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved across recreation and compared
	 * against the no_track string to decide when the title should be blanked.
	 */
	private String statusText;

	// Need to keep references to the receivers so they can be unregistered
	// in onStop().
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistCacheCheckTask cacheCheckTask;

	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info dialog; onPrepareDialog posts a scroll back to it once
	 * the dialog has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of dialog 2 (track info). setTrackInfo fills them, onPrepareDialog shows each
	 * non-empty field, and onSaveInstanceState persists them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup (dialog 3) is pending; it is saved as a Parcelable so a
	 * recreated activity knows the lookup was in flight.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewBadHtml; a live item whose uri equals it skips the
	 * network lookup. volatile makes writes from other threads visible to UI-thread reads.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * True only when created without saved state. The first of onServiceConnected or refreshList
	 * that finds both a playlist and a service may start track 0, then clears it so this happens
	 * at most once.
	 */
	private boolean firstCreate;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheManager cacheManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and the playlist row waiting on
	 * a permission grant. -1 means nothing is pending, and every finished, refused or cancelled
	 * request resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionIndex = -1;

	private PlayerType playerType = PlayerType.STREAM; 

	private Toast toast = null;

	private int iconColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and is not cleared on connect. onStop
	 * unbinds if either flag is set, and onStart binds only when both are false, which prevents a
	 * second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and its reference is dereferenced with get();
			// the steps below check audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			isTimeDisplayEnabled();
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service has no playlist or an empty one, it receives this one. If it holds
			// the same playlist, the activity adopts the service's instance so both share one
			// current index and state. A different playlist in the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, hand it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoPlayEnabled());
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Share the service's playlist instance
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoPlayEnabled());
					isAutoPlayEnabled();
					// The adapter is re-pointed at the service's instance so row highlighting
					// follows the shared object.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				isAutoPlayEnabled();
				if (firstCreate) {
					// On first creation track 0 starts when the service is stopped, or when it is
					// paused on a different playlist; a service already playing is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					firstCreate = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The cache file is loaded as soon as the cache service connects, so lookups made
			// after this see the saved records.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.loadCache("Radio189199_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping cacheManager on disconnect keeps stale cache state from being used.
			cacheManager = null;
			isAutoPlayEnabled();
		}
	};

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareActionVisible = true;

	private boolean blinkVisible = false;

	/**
	 * Each tick flips the time label. blinkVisible starts false, so the first tick hides the text
	 * and sets blinkVisible true, and the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = (blinkVisible) ? false : true;
			}
		}
	});

	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and time once, then reposts itself one second later only while the
	 * service is playing, so the chain stops on its own when playback stops. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The repost goes through the view that is present, the seek bar or else
						// the time label, so the callback runs on that view's handler.
						seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					isTimeDisplayEnabled();
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Display rotation recorded in onCreate; -1 until a display is found.
	 */
	private int lastRotation = -1;

	/**
	 * Package-level entry points into this activity's track info state; each one acts on the
	 * instance it is passed.
	 */
	static void showTrackInfo(Radio189199 radio, AudioItem item, ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	static void clearPendingTrackInfoItem(Radio189199 radio) { radio.trackInfoItem = null; }
	static void clearTrackInfoTask(Radio189199 radio) { radio.trackInfoTask = null; }
	static void resetTrackInfoScrollY(Radio189199 radio) { radio.trackInfoScrollY = 0; }

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * The group id carries the action and the item id carries the row position;
	 * onContextItemSelected decodes both. The track info entry appears only for a non-null item,
	 * and the ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
					saveAudioWithPermission(pendingPermissionCode, pendingPermissionIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before play, and the track index is the
					// playlist's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					serviceIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist it moves tracks itself. Otherwise only the
				// local current index moves and the rows redraw, so the next play starts from the
				// new position.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL counts as shuffle on, and the toggle turns it
				// back to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from the stored preference
				// rather than the playlist field; an unknown stored name makes valueOf throw.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = false;
		// The row position travels in the item id; -1 falls through to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Groups 1 to 3 first need write settings access (checked on Android M and
					// later). Without it, the system settings screen is requested and the action
					// resumes in onActivityResult.
					if (canWriteSettings()) {
						saveAudioWithPermission(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				returnValue = true;
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				returnValue = true;
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveAudioWithPermission(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				returnValue = true;
				break;
			case 4:
				if (shareEnabled) {
					String trackInfoText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text is built from the item's title, artist, album, year
							// and uri.
							trackInfoText = buildNowPlayingText(audioItem);
							if (trackInfoText.length() == 0) {
								trackInfoText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							// Share via Intent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				returnValue = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Records the item and shows the progress dialog; the lookup itself starts
						// in onPrepareDialog for dialog 3.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				returnValue = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Groups 11 and 12 both download a cacheable, non-live item. 11 passes
						// true as the third argument and as AUTOPLAY, and 12 passes false. Without
						// a bound cache service, a DOWNLOAD intent starts the service instead.
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent cacheServiceIntent = new Intent(
									"com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
								);
								cacheServiceIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				returnValue = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheServiceIntent = new Intent(
									"com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
								);
								cacheServiceIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
								cacheServiceIntent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
				}
				returnValue = true;
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				returnValue = true;
				break;
			case 14:
				playTrack(position);
				returnValue = true;
				break;
			case 15:
				playTrack(position);
				returnValue = true;
				break;
			case 16:
				// Pause and stop act only when the row is the current item of the service's
				// playlist; auto-play is switched off first.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				returnValue = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				returnValue = true;
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean madeChange = false;
					// For the service's current item, the service is reset and the cached progress
					// is zeroed. For any other row only the progress is zeroed, which needs a
					// bound cache service. The rows redraw only when something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)
					) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						madeChange = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							madeChange = true;
						}
					}
					if (madeChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				returnValue = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes directly through the bound cache service, or through a
						// DELETE intent when it is not bound.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent(
								"com.zentetix.maro2107.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class
							);
							cacheServiceIntent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				returnValue = true;
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio189199_activity_title);

		// The radio controls layout is inflated into the stub with NO_ID, so the inflated root
		// takes the id the layout gives it; if inflation yields nothing, the stub is hidden.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Set when a track info lookup was in flight at save time; it then makes loadPlaylist use
		// a max age of 0 instead of one day.
		boolean restoringTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must stay the same as the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfoDialog = true;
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

		firstCreate = (savedInstanceState == null);

		// If the manager is already loading or expanding, no new request is sent; its result
		// arrives through the receiver registered in onStart. Without saved state the refresh
		// flags are recomputed from the resource arrays.
		if (Radio189199_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Radio189199_track_types, R.array.Radio189199_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Radio189199_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio189199_track_types, R.array.Radio189199_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || restoringTrackInfoDialog) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// under a fixed asset folder, and refreshList installs it in the list at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio189199/radio_playlist_673157_657151_189199";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio189199_track_files,
						R.array.Radio189199_track_titles,
						R.array.Radio189199_track_descriptions,
						R.array.Radio189199_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position. Closing the dialog either way
			// clears showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the lookup and removes the dialog, so
					// the next request builds and prepares a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only for expandable playlists; a spinner requested earlier is
		// applied now that refreshItem exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The lookup task is cancelled and the service reference dropped; unbinding already
		// happened in onStop.
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case R.id.share:
			String trackInfoText = "";
			// The service's title and uri are preferred, then the playlist's current item, then
			// the app name. For example, title X with uri u gives the listening_to text for X
			// followed by " u".
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackInfoText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUri()) {
					if (trackInfoText.length() > 0) {
						trackInfoText += " ";
					}
					trackInfoText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfoText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (trackInfoText.length() == 0) {
				trackInfoText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			// Share via Intent
			Intent listeningIntent = new Intent(Intent.ACTION_SEND);
			listeningIntent.setType("text/plain");
			listeningIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
			startActivity(listeningIntent);
			returnValue = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			returnValue = true;
			break;
		case R.id.refresh:
			// The scroll position and player state are saved before a fresh expansion is
			// requested.
			savePreferences();
			expandPlaylist();
			returnValue = true;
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
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				returnValue = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				returnValue = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
			break;
		}

		return (returnValue) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here stores the scroll index and playlist state each time the screen leaves the
		// foreground.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each optional field shows its heading, divider line and text only when the field is
			// non-empty, and hides all three otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View view;
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the dialog has been
								// laid out; an immediate scrollTo could be clamped to zero.
								scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live item whose uri is not lastBadHtml gets a network metadata lookup;
					// otherwise the dialog opens at once with empty metadata.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						ItemInfoTask itemInfoTask = new ItemInfoTask(new Radio189199ShoutcastCallback(this, item));
						trackInfoTask = itemInfoTask;
						itemInfoTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					Radio189199TrackInfoDialogListener listener = new Radio189199TrackInfoDialogListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String audioUri = item.uri;
							String folder = playlist.folder;
							// Asset paths are prefixed with the playlist folder, so folder F and
							// uri a.mp3 open F/a.mp3.
							if (folder != null && !"".equals(folder)) {
								audioUri = folder + "/" + audioUri;
							}
			                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio189199ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, an error runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio189199TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone type codes that saveAudioWithPermission passes to
		// requestPermissions; a grant continues with the stored row index.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, including codes the superclass
		// handled.
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status is read again: EXPANDED triggers a
		// new expansion and SAVED reloads with a one-day max age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio189199_PlaylistManager.readStatus(this);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending lookup is saved, so a restored non-null item means the lookup had not
		// finished.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// the previous value is saved.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText); 
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode preference is re-read on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		IntentFilter filter;
		// Binding happens only when neither bound nor binding, and the receivers below register
		// only while their fields are null; onStop nulls them so each start registers fresh ones.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.maro2107.Radio189199.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio189199_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Cached views are dropped so that they are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
		// A toolbar colour of -1 leaves the controls' background unchanged; the icon colour is
		// applied either way.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout audioMainLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (audioMainLayout != null) {
				audioMainLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The current index is set before the service receives the playlist, so the service
			// sees the right track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter; without an adapter item or a service nothing
		// plays.
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				serviceIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Nulling the title view makes updatePlaybackUi write the new track's title, since
				// it sets the title only when that view is null.
				trackTitleView = null;
				// If the service is not bound yet the play intent is also used to bind; otherwise
				// the UI refreshes at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void requestWriteSettings(int ringtoneTypeRequestCode, int index) {
		// The request is recorded first so that onActivityResult can resume it. OK opens the
		// system write settings screen for this package with request code 50, and any other
		// outcome clears the request.
		pendingPermissionCode = ringtoneTypeRequestCode;
		pendingPermissionIndex = index;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
        				pendingPermissionCode = -1;
        				pendingPermissionIndex = -1;
    	                break;
                    case DialogInterface.BUTTON_POSITIVE:
	    	    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			    intent.setData(Uri.parse("package:com.zentetix.maro2107"));
	    			    startActivityForResult(intent, 50);
                        break;
                    default:
        				pendingPermissionCode = -1;
        				pendingPermissionIndex = -1;
                        break;
                    }
                }
            },
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                pendingPermissionCode = -1;
					pendingPermissionIndex = -1;
				}
			}
		);
	}

	private void saveAudioWithPermission(int ringtoneTypeRequestCode, int index) {
		pendingPermissionCode = ringtoneTypeRequestCode;
		pendingPermissionIndex = index;
		// Storage permission is checked after write settings access. If the system asks for a
		// rationale, a dialog explains it first. The ringtone code doubles as the request code so
		// that onRequestPermissionsResult can map the grant back.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int button) {
		                    switch (button) {
		                    case DialogInterface.BUTTON_NEGATIVE:
		        				pendingPermissionCode = -1;
		        				pendingPermissionIndex = -1;
		    	                break;
		                    case DialogInterface.BUTTON_POSITIVE:
			    	            ActivityCompat.requestPermissions(
			    	        		Radio189199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    	        		pendingPermissionCode
			    	            );
		                        break;
		                    default:
		        				pendingPermissionCode = -1;
		        				pendingPermissionIndex = -1;
		                        break;
		                    }
		                }
		            },
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingPermissionIndex = -1;
						}
					}
				);	
			} else {
				ActivityCompat.requestPermissions(this,
				    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    ringtoneTypeRequestCode);
			}
		} else {
			// Permission has already been granted
            switch (ringtoneTypeRequestCode) {
			case 1:
        		startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
    			break;
			case 2:
        		startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
			case 3:
        		startSetRingtone(index, RingtoneManager.TYPE_ALARM);
    			break;
			default:
				break;
            }
            pendingPermissionCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	private void startSetRingtone(int index, int ringtoneType) {
		// External storage must be mounted. Live streams are rejected, and a ringtone is refused
		// on devices without telephony. Otherwise SetRingtoneService receives the item, the
		// playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message,
	DialogInterface.OnClickListener onClickListener,
	DialogInterface.OnCancelListener onCancelListener) {
		// The same click listener serves both buttons and tells them apart by the button value;
		// dismissing the dialog goes to the cancel listener.
		new android.app.AlertDialog.Builder(this)
	    		.setMessage(message)
	    		.setPositiveButton(android.R.string.ok, onClickListener)
	    		.setNegativeButton(android.R.string.cancel, onClickListener)
	    		.setOnCancelListener(onCancelListener)
	    		.create()
	    		.show();
	}

	private void expandPlaylist() {
		Intent managerIntent = new Intent(
			"com.zentetix.maro2107.Radio189199.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio189199_PlaylistManager.class
		);
		// The manager's static current playlist is seeded with a playlist built from the same
		// settings as in onCreate but without the resource arrays; the manager receives those
		// arrays as extras and saves after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio189199/radio_playlist_673157_657151_189199";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		expander.ownerClassName = this.getClass().getName();
		Radio189199_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189199_track_files);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189199_track_titles);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189199_track_descriptions);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189199_track_types);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189199_playlist.json");
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent managerIntent = new Intent(
			"com.zentetix.maro2107.Radio189199.PlaylistManager.action.LOAD",
		    null, this, Radio189199_PlaylistManager.class);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189199_playlist.json");
		// The manager applies maxAgeMillis to the saved file; onCreate passes one day or 0.
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	private void savePlaylist() {
		Intent managerIntent = new Intent(
			"com.zentetix.maro2107.Radio189199.PlaylistManager.action.SAVE",
		    null, this, Radio189199_PlaylistManager.class);
		managerIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189199_playlist.json");
		// The intent carries only the file name, so the playlist is placed in the manager's static
		// slot before the service starts.
		Radio189199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private boolean canWriteSettings() {
		boolean returnValue = true;
		// Before Android M no special grant is needed, so the result is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			returnValue = Settings.System.canWrite(this);
		}
		return returnValue;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void updatePlaybackUi() {
		// Acts only when the service is on this playlist. A position of -1 shows 0:00, and while
		// playing the progress updater starts one second later.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while this playlist is playing, so another playlist's playback leaves
		// the play button visible.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the title view cannot be found, so the value is still
		// saved across recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void savePreferences() {
		if (layoutManager != null) {
			// The first fully visible row is saved, with NO_POSITION mapped to 0. These
			// activity-private preferences are separate from the shared file that holds the repeat
			// and order settings.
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

	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private void startRefreshSpinner() {
		// Without the menu item yet, the request is remembered in startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(
				refreshItem,
				R.layout.actionbar_indeterminate_progress
			);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title Song, artist A, year 1999 and uri u give Song (A, 1999) u.
				// Without a title the uri is used alone, or empty text when there is none.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.hasUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Pending state is cleared at once. The dialog work is posted to the handler, where the
		// progress dialog is removed before the info dialog opens.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// The comparison with ShoutcastInfo.empty() is by reference. Artist, album and year are
		// always emptied, so those sections stay hidden in dialog 2.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the newly loaded playlist to the service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list differs from the current one and is not the same playlist
				// as the new one, the method returns without handing anything over. Otherwise the
				// position is kept: the service's index if it still points at its current item,
				// else the item's index in the new list, else its uri. For example, a current item
				// found at index 4 gives setCurrentIndex(4).
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the new rows show the right playback
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isNewBadHtml(String uri) {
		// A null uri never counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid toggles replace its text instead of queueing several
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			// The order is applied to both the local and the service playlist objects, which may
			// be the same instance, and is stored under PLAYLIST_MODE.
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
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Repeat mode goes through the service's setter, the local field and the REPEAT_MODE
			// preference, in that order.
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

	private Playlist.PlaylistOrder getPlaylistMode() {
		String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// The stored preference wins; without one the order falls back to the playlist, then to
		// the service, then to SEQUENTIAL. An unknown stored name makes valueOf throw.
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

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once, and later calls only swap its playlist; the saved
			// scroll index from savePreferences is then restored.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio189199));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (firstCreate && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so track 0 starts when the service is stopped, or when
				// it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				firstCreate = false;
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 takes the control colour from the toolbar theme when that attribute resolves;
		// otherwise the previous iconColor is kept.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, toolbarTheme));
			}
		} else {
			iconColor = color;
		}
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, toolbarTheme), iconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(iconColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(iconColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Fixed switches for this screen. Auto-play returns false, so setAutoPlay(isAutoPlayEnabled())
	 * in onServiceConnected always turns auto-play off.
	 */
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}
}
