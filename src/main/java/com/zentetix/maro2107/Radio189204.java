/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls that
 * send intents to a bound AudioService, which plays from the same Playlist object whenever it
 * holds this screen's list. Playlists that need expanding are loaded, expanded and saved by
 * Radio189204_PlaylistManager, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into title, seek bar, time
 * and button updates. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the broadcast handlers only run while the activity is
 * started. Track details go through two managed dialogs: a progress dialog (id 3) that starts a
 * metadata task, then an info dialog (id 2) filled from the trackInfo fields.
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

import com.zentetix.maro2107.AudioService.PlayerState;
import com.zentetix.maro2107.CacheItem.CacheState;
import com.zentetix.maro2107.Playlist.AdvanceReason;
import com.zentetix.maro2107.Playlist.ExpandMode;
import com.zentetix.maro2107.Playlist.PlaylistOrder;
import com.zentetix.maro2107.Playlist.RepeatMode;
import com.zentetix.maro2107.PlaylistAdapter.ContextMenuListener;
import com.zentetix.maro2107.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Radio189204 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

	/**
	 * Registered in onStart for the five player actions. Every broadcast is ignored unless the
	 * service's playlist isSameAs this activity's playlist, so playback started from another list
	 * never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
					intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the name of a PlayerState constant; a missing or
					// unknown name makes valueOf throw before any UI is touched.
					switch (PlayerState.valueOf(state)) {
						// Preparing shows the new title and the pause button, stops the blinking,
						// and resets the seek bar and elapsed time to zero for the incoming track.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							// The blink timer may have stopped on an invisible tick, so the time
							// view is forced visible after stopping it.
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// While paused the elapsed time blinks; every other state stops the timer
						// and makes the view visible again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// seekBar is cleared in onStop and never assigned in onCreate, so it
							// is looked up again here before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The title is blanked only when it is not already the no-track text,
							// so a "no track" message stays on screen after a stop.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Rows are rebound after any state change so the list redraws with the
					// player's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra counts as 0, so the time reads "0:00"; the
						// time text is updated even when no seek bar exists.
						int position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no-track string. If the service is stopped
					// and the title currently shows something else, the title is blanked instead:
					// a stopped player with "Song" on screen gets "" rather than the new text.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
					// A null error message leaves the current title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	/**
	 * Handles results from the playlist manager service. Unlike the player receiver, it is not
	 * gated on the service playing this list, because it replaces the list itself.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is computed before the playlist field is replaced, so it compares
				// against the old list: the service adopts the new list only if it had none or was
				// playing this screen's previous list.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode and order come from the shared AudioActivity preferences and
				// override whatever the loaded file carried; a missing REPEAT_MODE means OFF.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlaylistOrder order = getPlaylistMode();
				Playlist loadedPlaylist = Radio189204_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					// The playlist field is already the loaded list at this point, which
					// syncServicePlaylist relies on when it carries the service's current track
					// over to it.
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back to its JSON file through the manager,
					// together with the preference-derived order and repeat mode.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// If the service was already paused on this list when the load finished, the
					// elapsed time starts blinking as it would after a Paused broadcast.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the list is built again from the resource
				// arrays; the result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as a load, but without calling savePlaylist, since the
				// expand request already asked the manager to save after expanding; the refresh
				// spinner is hidden even when no list came back.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				PlaylistOrder order = getPlaylistMode();
				Playlist loadedPlaylist = Radio189204_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideProgress();
			} else if ("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING ends the refresh
				// spinner, other error statuses leave it running.
				String statusString = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in onStart for the set-ringtone result and error actions; both branches currently
	 * take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist and the
	 * player, returning whether any record changed so onPostExecute can redraw the rows. The radio
	 * field must be assigned before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio189204 radio;

		protected final Object doInBackground(Object[] params) {
			boolean dbChanged = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean keepCached = CacheSettings.keepCached();
				boolean cacheNewEpisodes = CacheSettings.autoDownload();
				if (radio.audioService != null) {
					AudioItem currentItem;
					// The service's current item only counts when the service plays this same
					// list; otherwise a placeholder from AudioItem.empty() is compared against
					// each row.
					boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					if (samePlaylist) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int urlCount = radio.playlist.size();
					// isCancelled is checked before every item, so the cancel issued in onStop
					// ends the pass between items rather than mid-update.
					for (int i = 0; i < urlCount && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean isCurrent = false;
						if (item.matches(currentItem)) {
							isCurrent = true;
						}
						if (radio.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							// A record marked cached survives only when keepCached is on and a
							// file exists at getPath(url); otherwise it is set incomplete. With
							// keepCached off, every cached record in the list is reset.
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (keepCached) {
									if (radio.audioCacheService != null) {
										if (url != null && url.length() > 0) {
											File cachedFile = new File(radio.audioCacheService.getPath(url));
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
								}
								if (!fileExists) {
									radio.audioCacheService.setComplete(url, false);
									dbChanged = true;
								}
							}
							// Queued records are downloaded when auto-download is on and the item
							// is cacheable and not live; otherwise a record left PLAYING or
							// STREAMING that is not the current track of the same list is reset to
							// STOPPED.
							if (cacheNewEpisodes && cacheItem.state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									radio.audioCacheService.download(item.uri, false, false);
								}
							} else if (cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING) {
								if (!isCurrent || !samePlaylist) {
									radio.audioCacheService.setStatus(url, CacheState.STOPPED);
									dbChanged = true;
								}
							}
						}
						// The current track's status is then set from the player, STREAMING or
						// PLAYING while playing and PAUSED while paused, whether or not the cache
						// already had a record for it.
						if (isCurrent && samePlaylist) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(url, CacheState.STREAMING);
									dbChanged = true;
								} else {
									radio.audioCacheService.setStatus(url, CacheState.PLAYING);
									dbChanged = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(url, CacheState.PAUSED);
								dbChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service no playback status can be known, so only the
					// cached-file check is repeated.
					int urlCount = radio.playlist.size();
					for (int i = 0; i < urlCount && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (radio.audioCacheService.containsItem(url)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								boolean fileExists = false;
								if (keepCached) {
									if (radio.audioCacheService != null) {
										if (url != null && url.length() > 0) {
											File cachedFile = new File(radio.audioCacheService.getPath(url));
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
								}
								if (!fileExists) {
									radio.audioCacheService.setComplete(url, false);
									dbChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(dbChanged);
		}

		protected final void onCancelled() {
		}

		/**
		 * Nothing is redrawn after a cancel or when no record changed.
		 */
		protected final void onPostExecute(Object result) {
			if (!isCancelled()) {
				Boolean dbChanged = (Boolean)result;
				if (dbChanged.booleanValue()) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}

	/**
	 * One checker shared by every instance of this activity, used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 until onCreate resolves the app name resource; used for the fallback share text.
	 */
	int appNameResId = -1;

	/**
	 * Track whose details are being fetched for the info dialog; saved as "GettingTrackInfo" so
	 * the fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;

	/**
	 * Pending ringtone request carried across permission dialogs and the settings screen: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. Every completion or refusal path resets it and
	 * itemIndex to -1.
	 */
	private int requestCode = -1;

	/**
	 * Playlist index of the track the pending ringtone request applies to, or -1.
	 */
	private int itemIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private int themeColor = -536870913;

	private int resolvedColor = -536870913;

	/**
	 * Set by the connection callback; serviceStarted is set as soon as bindService is issued, so
	 * onStart does not bind twice before the callback arrives, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;

	private boolean serviceStarted = false;

	/**
	 * These three flags and shareAllowed gate both the context menu entries built in
	 * onCreateItemContextMenu and the handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * When true the share item is pinned to the toolbar with the share icon; when false it is
	 * removed from the menu.
	 */
	private boolean menuShareVisible = true;

	/**
	 * Current phase of the elapsed-time blink, flipped on each tick.
	 */
	private boolean blinkOn = false;

	/**
	 * True when the playlist is built by the manager service rather than directly from resources;
	 * it decides the refresh action, the reload in onRestart and the save in onStop, and is kept
	 * in instance state.
	 */
	private boolean playlistExpandable;

	/**
	 * True only on a fresh creation; the first place that sees both the playlist and the service
	 * may start track 0 and then clears it.
	 */
	private boolean firstStart;

	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can apply it; kept in instance state.
	 */
	private boolean progressPending;

	/**
	 * Set while a configuration change is retaining state and cleared again in onPause.
	 */
	private boolean retaining;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * On connect the service instance is taken from the binder and the UI is refreshed. The
	 * playlist handover depends on what the service holds, and the first-start autoplay follows
	 * it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one adopts this list without autoplay. A
				// service already on the same list keeps its own instance, which the activity and
				// adapter then share, so the current index and player state stay in step.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
				// Same autoplay rule as refreshList: on a first start, track 0 plays when the
				// service is stopped or is paused on a different list; either path clears
				// firstStart so it runs once.
				if (firstStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(0);
					}
					firstStart = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
		
	};

	private boolean cacheServiceBound;

	/**
	 * On connect the cache service loads its records from "Radio189204_cache.dat"; on disconnect
	 * the cache session is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.loadCache("Radio189204_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheSession = null;
		}
		
	};

	/**
	 * Cached title view. onStop and playTrack set it to null, which also makes updateNowPlaying
	 * rewrite the title on its next call.
	 */
	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Single Toast reused by showToast; each message replaces the text of the same toast.
	 */
	private Toast toast = null;

	// Toggles the elapsed time view on every tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick sets visibility from blinkOn and then inverts it, so successive ticks
		// alternate visible and invisible.
		public final void run() {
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
	 * Created with the thread that constructs the activity, the main thread, so runnables posted
	 * from track-info callbacks touch views safely.
	 */
	private final Handler handler = new Handler();

	/**
	 * The trackInfo strings are the contents of the info dialog; they are filled by showTrackInfo
	 * or the info-task listeners, saved in onSaveInstanceState and restored in onCreate.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	TrackInfoTask trackInfoTask;

	/**
	 * Vertical scroll of the info dialog's description, captured on save and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
	 */
	boolean showingTrackInfo;

	/**
	 * URL compared by isNewBadHtml; volatile, so a write on any thread is seen by reads on the
	 * main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text passed to setTrackTitle, kept even without a view and saved as "StatusText".
	 */
	private String statusText;

	/**
	 * Refresh action from the options menu, or null when the menu has not been built or has no
	 * refresh item.
	 */
	private MenuItem refreshItem;

	private int rotation = -1;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private Playlist playlist;

	private View trackInfoView;

	private AudioCacheManager cacheSession;

	private int toolbarColor;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds share text from a track's fields: the title, then artist, album and year in
	 * parentheses with commas between those present, then the URI. For title "Song", artist "A",
	 * year "1999" and URI "s1" it yields "Song (A, 1999) s1". Without a title only the URI is
	 * used. The result always goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem nowPlaying) {
		String title = "";
		if (nowPlaying != null) {
			title = nowPlaying.title;
			if (title == null || title.length() <= 0) {
				if (nowPlaying.uri == null || nowPlaying.uri.length() <= 0) {
					title = "";
				} else {
					title = nowPlaying.uri;
				}
			} else {
				String artist = nowPlaying.artist;
				String album = nowPlaying.album;
				String year = nowPlaying.year;
				boolean artistValid = (artist != null && artist.length() > 0) ? true : false;
				boolean albumValid = (album != null && album.length() > 0) ? true : false;
				boolean yearValid = (year != null && year.length() > 0) ? true : false;
				if (artistValid || albumValid || yearValid) {
					title += " (";
					if (artistValid) {
						title += artist;
						if (albumValid) {
							title += ", " + album;
						}
						if (yearValid) {
							title += ", " + year;
						}
					} else if (albumValid) {
						title += album;
						if (yearValid) {
							title += ", " + year;
						}
					} else if (yearValid) {
						title += year;
					}
					title += ")";
				}
				if (nowPlaying.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += nowPlaying.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The request pair is stored first because the dialog callbacks and onRequestPermissionsResult
	 * read it later. With the permission already granted, the ringtone type is chosen from the
	 * code at once and the pair is reset.
	 */
	private void requestWriteStoragePermission(int requestCode, int itemIndex) {
		this.requestCode = requestCode;
		this.itemIndex = itemIndex;
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirmation runs first: OK asks for the
			// permission with the stored code, while Cancel, the back key or a tap outside the
			// dialog drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio189204.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio189204.this.requestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio189204.this.requestCode = -1;
								Radio189204.this.itemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Radio189204.this.requestCode = -1;
						Radio189204.this.itemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// The answer arrives in onRequestPermissionsResult under this same request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.requestCode = -1;
			this.itemIndex = -1;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis; the
	 * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.zentetix.maro2107.Radio189204.PlaylistManager.action.LOAD", null, this, Radio189204_PlaylistManager.class);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189204_playlist.json");
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Ends a fetch: clears the task and pending item, then on the main thread swaps the progress
	 * dialog for the info dialog. Artist, album and year are blanked so those sections stay
	 * hidden.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			public void run() {
				removeDialog(3);
				// The comparison with ShoutcastInfo.empty() is by reference, so only that exact
				// instance counts as "no metadata".
				if (info != null && info != ShoutcastInfo.empty()) {
					String lineSeparator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSeparator
							+ lineSeparator + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					String statusText;
					// Any nonzero online value is reported as online; the listener, peak, max and
					// bitrate figures follow on separate lines.
					if (info.online != 0) {
						statusText = getString(R.string.metadata_status_online);
					} else {
						statusText = getString(R.string.metadata_status_offline);
					}
					trackInfoShoutcast = statusText + lineSeparator
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
						+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
						+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
						+ getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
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

	/**
	 * Static accessors let the separate callback and runnable classes reach this activity's
	 * track-info state.
	 */
	static void showTrackInfo(Radio189204 radio, AudioItem item, ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}
	static void clearPendingTrackInfoItem(Radio189204 radio) { radio.pendingTrackItem = null; }
	static void clearTrackInfoTask(Radio189204 radio) { radio.trackInfoTask = null; }
	static void resetTrackInfoScrollY(Radio189204 radio) { radio.trackInfoScrollY = 0; }

	// Hands the new playlist to the audio service, keeping the service's current track when it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The playlist field is compared rather than newPlaylist; both receiver callers assign the
		// field first. If the service list differs but isSameAs the new one, the service's current
		// index is kept when its item still matches the current item; otherwise the item is found
		// in the new list by item, then by URI. If the service holds an unrelated list, the method
		// returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that was not found stays -1 and is not applied, so the new list
					// keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied so a later savePosition stores the service's real
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the order to both the activity's and the service's playlist and persists it as
	 * PLAYLIST_MODE, which getPlaylistMode reads back. commit writes synchronously. Menu callers
	 * pass null and get no toast.
	 */
	private void setPlaylistMode(PlaylistOrder order, String toastMsg) {
		if (playlist != null) {
			playlist.order = order;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Sets the repeat mode through the service and on the local list, and persists REPEAT_MODE,
	 * which the receivers, onCreate, expandPlaylist and the repeat indicator read.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean different = false;
		if (url != null && !url.equals(lastBadHtml)) {
			different = true;
		}
		return different;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back and
	 * outside taps go to the cancel listener.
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
	 * Pause shows only when playing and the service holds this list; otherwise play shows. The two
	 * buttons are never visible together.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingPlaylist() ? true : false;
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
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
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then continues the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		this.requestCode = requestCode;
		this.itemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zentetix.maro2107"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio189204.this.requestCode = -1;
						Radio189204.this.itemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Radio189204.this.requestCode = -1;
				Radio189204.this.itemIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	private void showToast(String msg) {
		// Empty or null messages are dropped.
		if (msg == null || msg.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * A color of -1 means the control color is read from the toolbar theme; if that attribute is
	 * missing, themeColor keeps its previous value. The accent color is resolved into
	 * resolvedColor, and the play, pause and stop icons plus the title and time texts are tinted.
	 */
	private void applyTheme(int color) {
		// Resolve theme color; -1 means take it from the toolbar theme
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, themeResId));
			}
		} else {
			themeColor = color;
		}
		// Resolve theme ripple color
		resolvedColor = themeColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, themeResId), themeColor);
		}
		// Tint navigation buttons
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio189204_activity_title);
		// The control bar is inflated into the ViewStub; the stub is hidden if inflation returns
		// nothing.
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
		// The layout must contain the recycler, since it is used here without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in flight or a dialog on screen both count as pending track info.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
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
			// Get state that should be restored when the refresh action is ready
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		// firstStart is true only when there is no saved state, so autoplay never happens after a
		// rotation.
		firstStart = true;
		if (savedInstanceState != null) {
			firstStart = false;
		}
		if (!Radio189204_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist goes through the manager. Any other is built here from the
			// resource arrays with automatic expansion, the saved order and repeat mode, and this
			// class as owner.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio189204_track_types, R.array.Radio189204_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to one day old unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio189204/radio_playlist_673157_657151_189204";
				builder = builder.withResources(this, R.array.Radio189204_track_files, R.array.Radio189204_track_titles, R.array.Radio189204_track_descriptions, R.array.Radio189204_track_types);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.order = getPlaylistMode();
				builder.repeatMode = RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy its result arrives through PlaylistManagerReceiver after
			// onStart registers it. The expandable flag is recomputed only on a fresh start, since
			// saved state already carries it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio189204_track_types, R.array.Radio189204_track_files);
			}
			if (Radio189204_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case 2:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// The inflated view is kept so onPrepareDialog can fill it and
					// onSaveInstanceState can read its scroll position.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					dlg = new android.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
					break;
				}
			case 3:
				{
					ProgressDialog pd = new ProgressDialog(this);
					dlg = pd;
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
				}
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (menuShareVisible) {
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
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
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
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.shuffle_mode_on:
				{
					setPlaylistMode(PlaylistOrder.SHUFFLE, null);
				}
				break;
			case R.id.shuffle_mode_off:
				{
					setPlaylistMode(PlaylistOrder.SEQUENTIAL, null);
				}
				break;
			case R.id.repeat_mode_off:
				{
					if (playlist != null) {
						setRepeatMode(RepeatMode.OFF, null);
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_single:
				{
					if (playlist != null) {
						setRepeatMode(RepeatMode.ONE_TRACK, null);
						handled = true;
					}
				}
				break;
			case R.id.repeat_mode_all:
				{
					if (playlist != null) {
						setRepeatMode(RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
				}
				break;
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			case R.id.refresh:
				{
					savePosition();
					expandPlaylist();
					handled = true;
				}
				break;
			case R.id.stop:
				{
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
				}
				break;
			case R.id.share:
				{
					String nowPlaying = "";
					// First try the audio service's notion of the current track
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.hasUri()) {
								if (nowPlaying.length() > 0) {
									nowPlaying += " ";
								}
								nowPlaying += currentItem.uri;
							}
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sendIntent);
					handled = true;
				}
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retaining = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = null;
					View headingView = null;
					View lineView = null;
					// Title
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Shoutcast info
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the text is laid out;
								// scrolling before layout would have no room to move.
								scrollView.post(new Runnable() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live items fetch stream metadata when isNewBadHtml
			// accepts the URL, otherwise show the dialog with empty metadata. Other items read
			// tags from the app's assets or from their URI. With no pending item, an error
			// runnable is posted.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					if (isNewBadHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						ItemInfoTask shoutcastTask = new ItemInfoTask(new Radio189204ShoutcastCallback(this, trackItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					Radio189204TrackInfoDialogListener receiver = new Radio189204TrackInfoDialogListener(this, trackItem);
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(receiver);
						trackInfoTask = assetTask;
						try {
							String url = trackItem.uri;
							String folder = playlist.folder;
							// Asset path: a folder "F" and URI "a.mp3" give "F/a.mp3"; a null or
							// empty folder uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio189204ShowTrackInfoRunnable(this, trackItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Radio189204TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.requestCode = -1;
		this.itemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus state = Radio189204_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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

		// Save state that should be restored when the refresh progress action is ready
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayMode(this);
		if (!serviceBound) {
			if (!serviceStarted) {
				serviceStarted = true;
				Intent intent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.maro2107.Radio189204.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once when the service is already bound.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio189204_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int defaultColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(defaultColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.requestCode != -1 && itemIndex != -1) {
					requestWriteStoragePermission(this.requestCode, itemIndex);
				}
			} else {
				this.requestCode = -1;
				itemIndex = -1;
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
		if (v == null) return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService == null) return;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = 0;
			if (playlist != null) {
				index = playlist.getCurrentIndex();
			}
			intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
			intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
			startService(intent);
		} else if (viewId == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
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
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			PlaylistOrder order = getPlaylistMode();
			if (order == PlaylistOrder.SEQUENTIAL) {
				order = PlaylistOrder.SHUFFLE;
				setPlaylistMode(order, getString(R.string.audio_shuffle_is_on));
			} else {
				order = PlaylistOrder.SEQUENTIAL;
				setPlaylistMode(order, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			switch (mode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = false;
		if (index == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: // ringtone
				{
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
				}
				break;
			case 2: // notification sound
				{
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;
				}
				break;
			case 3: // alarm sound
				{
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;
				}
				break;
			case 4: // share
				{
					Intent shareIntent = null;
					if (shareAllowed) {
						String msg = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								msg = buildNowPlayingText(track);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					handled = true;
				}
				break;
			case 14:
				{
					playTrack(index);
					handled = true;
				}
				break;
			case 15:
				{
					playTrack(index);
					handled = true;
				}
				break;
			case 16: // pause
				{
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						// Pause, stop and clear act only on the service's current track of this
						// same list: with index 3 and the service on track 3 the action is sent,
						// and with the service on track 2 nothing happens.
						isTrackPlaying = isTrackPlaying && playlist.isCurrentIndex(index) ? true : false;
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;
			case 17: // stop
				{
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						isTrackPlaying = isTrackPlaying && playlist.isCurrentIndex(index) ? true : false;
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;
			case 18: // clear
				{
					if (audioService != null && playlist != null) {
						boolean isTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						isTrackPlaying = isTrackPlaying && playlist.isCurrentIndex(index) ? true : false;
						if (isTrackPlaying) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
						}
						// Clearing resets the cached progress to 0 even for a track that is not
						// playing, and the rows are redrawn when either change happened.
						boolean updatedUI = isTrackPlaying;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							updatedUI = true;
						}
						if (updatedUI) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
				}
				break;
			case 11: // cache and play
				{
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						// Only cacheable, non-live items are downloaded. Without a bound cache
						// service the request goes by intent, with AUTOPLAY true for "cache and
						// play" and false for a plain download.
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					handled = true;
				}
				break;
			case 12: // download
				{
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
				}
				break;
			case 13: // cancel download
				{
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					handled = true;
				}
				break;
			case 19: // delete download
				{
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(cacheItem.uri);
							} else {
								Intent intent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
				}
				break;
			case 6: // track info
				{
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							infoItem.type.isLive();
							pendingTrackItem = infoItem;
							showDialog(3);
						}
					}
					handled = true;
				}
				break;
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) return;
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (hasPhone()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	private void savePosition() {
		// Saves the first fully visible row, 0 when none is, in this activity's own preferences
		// along with the player state and current track; refreshList scrolls back to listIndex.
		if (layoutManager == null) return;
		final int INVALID_POSITION = -1;
		final int FIRST_POSITION = 0;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == INVALID_POSITION) {
			listIndex = FIRST_POSITION;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

	private void playTrack(int index) {
		// The current index is set first, then the item is taken from the adapter. Nothing plays
		// without an adapter item or a service. The title view reference is cleared so
		// updateNowPlaying rewrites the title, and if the service is not yet bound it is bound
		// with the same play intent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	private PlaylistOrder getPlaylistMode() {
		// Order falls back from the saved PLAYLIST_MODE to the playlist's order, then the
		// service's, then SEQUENTIAL; a saved name that is not a PlaylistOrder constant makes
		// valueOf throw.
		String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		PlaylistOrder order = saved != null ? PlaylistOrder.valueOf(saved) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view cannot be found, so the text still survives
		// into saved state.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void refreshList() {
		// The adapter is created once and afterwards only given the new playlist, then the saved
		// row is scrolled into view. firstStart stays true until the service is bound, leaving the
		// autoplay to the connection callback.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio189204);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int FIRST = 0;
			int listIndex = prefs.getInt("listIndex", FIRST);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// On a fresh start, begin playing the first track when the service is idle or holds another playlist
		if (firstStart) {
			if (playlist != null) {
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean auto = false;
					// Example outcomes: a stopped service starts track 0, a service paused on a
					// different list starts track 0, and a service playing, or paused on this
					// list, is left alone.
					if (audioService.isStopped()) {
						auto = true;
					} else if (audioService.isPaused()) {
						if (!samePlaylist) {
							auto = true;
						}
					}
					if (auto) {
						playTrack(0);
					}
					firstStart = false;
				}
			}
		}
	}

	private void expandPlaylist() {
		// The list built here has no resource arrays; their ids travel in the intent for the
		// manager to expand. The list is published as the manager's current playlist, and the
		// refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent serviceIntent = new Intent("com.zentetix.maro2107.Radio189204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio189204_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio189204/radio_playlist_673157_657151_189204";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.repeatMode = RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
		builder.ownerClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Radio189204_PlaylistManager.setCurrentPlaylist(newPlaylist);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189204_track_files);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189204_track_titles);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189204_track_descriptions);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189204_track_types);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189204_playlist.json");
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showProgress();
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.zentetix.maro2107.Radio189204.PlaylistManager.action.SAVE", null, this, Radio189204_PlaylistManager.class);
		serviceIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189204_playlist.json");
		// The manager reads the list from its static slot, so it is set before the service is
		// started.
		Radio189204_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setRingtone(int itemIndex, int ringtoneType) {
		// Requires mounted external storage, a valid index, a non-live item and, for the ringtone
		// type, a phone radio; each failure shows a toast. The item, folder and type are passed to
		// SetRingtoneService.
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Any type other than the three RingtoneManager constants throws; every caller passes one
		// of those three.
		String typeName = "";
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private boolean canWriteSettings() {
		// Below Android M write access needs no grant; from M on, Settings.System.canWrite
		// decides.
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			canWrite = true;
		} else {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service's playlist isSameAs this activity's; this gate guards every
		// player-driven UI update.
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	private boolean hasPhone() {
		// A phone is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE means none.
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	private void showProgress() {
		// Without a refresh menu item the request is remembered in progressPending and applied
		// when the menu is built.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressPending = false;
	}

	private void updateNowPlaying() {
		// Acts only when the service plays this list. The title is rewritten only after its view
		// reference was cleared, and a position of -1 shows "0:00". While playing, the progress
		// updater is scheduled one second ahead.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int curPosition = audioService.getPosition();
				if (curPosition != -1) {
					setTimeText(TimeFormatter.format(curPosition));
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

	// Refreshes the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself once a second only while the service is playing, so it stops after a
		// pause or stop. The seek bar is updated when present, the time text in every case, and a
		// position of -1 shows "0:00".
		public final void run() {
			int position = -1;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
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
					position = audioService.getPosition();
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

}
