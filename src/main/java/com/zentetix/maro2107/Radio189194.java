/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, controls playback through
 * a bound AudioService, and keeps the on-screen controls in step with the service through
 * broadcast receivers. The receivers are registered in onStart and unregistered in onStop. The
 * playlist is either built at once from resource arrays or requested from
 * Radio189194_PlaylistManager. That manager replies with broadcasts, and the result is then read
 * from its static saved-playlist slot. Shuffle and repeat choices are kept in shared preferences
 * under PLAYLIST_MODE and REPEAT_MODE, and are copied into both the local playlist and the service
 * playlist. Long-pressing a track opens a context menu that can set a ringtone after permission
 * steps, share the track, or open a track-info dialog that is filled in by background tasks.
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
 * Radio189194
 */
public class Radio189194 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
	{
	/** A static flag that is set but never read. */
	private static boolean enabledByDefault = true;
	
	/** Checks whether the parent activity is reachable. */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/** The string resource id of the app's name. */
	int appNameResId = -1;
	
	/** Used when the user selects a menu option to set a ringtone that needs permission. */
	private int pendingRingtoneType = -1;
	/**
	 * Paired with pendingRingtoneType; -1 in both means no ringtone request is waiting. Both are
	 * set before any permission prompt and reset to -1 once the request finishes, is refused or is
	 * cancelled.
	 */
	private int pendingTrackIndex = -1;
	
	/** Type of stream player to use. */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** The app's toast */
	private Toast toast = null;
	
	/** The color for text in views. */
	private int primaryColor = 0xdfffffff;
	
	/** The color derived from the toolbar theme. */
	private int themedColor = 0xdfffffff;
	
	/** The color for the toolbar. */
	private int toolbarColor;
	
	/** The text shown in the track title view. */
	private String statusText;
	
	/** Whether there was a service to play music. */
	private boolean serviceStarted = false;
	
	/** A Boolean that indicates whether we have connected to the audio service. */
	private boolean serviceBound = false;
	
	/** A Boolean that indicates whether we have connected to the cache service. */
	private boolean cacheBound;
	
	/** Whether the device supports setting sounds. */
	private boolean ringtoneAllowed = false;
	/**
	 * Gates the notification-sound context menu entry and the group 2 action in
	 * onContextItemSelected; while false, neither appears or runs.
	 */
	private boolean notificationAllowed = false;
	/**
	 * Gates the alarm-sound context menu entry and the group 3 action in the same way.
	 */
	private boolean alarmAllowed = false;
	
	/** Whether the device supports sharing the current track name. */
	private boolean shareAllowed = true;
	
	/** Whether the share menu item should be visible in the toolbar. */
	private boolean shareVisible = true;
	
	/** Controls a blinking element. */
	private boolean blinkOn = false;
	
	/** The Handler associated with the UI thread's message queue. */
	private final Handler handler = new Handler();
	
	/** The rotation of the display. */
	private int displayRotation = -1;
	
	/** A BroadcastReceiver that listens for inter-app messages sent by an AudioService. */
	private AudioServiceReceiver audioReceiver;
	
	/** A BroadcastReceiver that listens for inter-app messages sent by an SetRingtoneService. */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/** A BroadcastReceiver that listens for inter-app messages sent by the PlaylistManager. */
	private PlaylistManagerReceiver playlistReceiver;
	
	/** Used to sync cache data with the playlist. */
	private Radio189194.CacheSyncTask cacheTask;
	
	/** Views */
	private View infoView;
	/**
	 * Assigned in onCreate. Several later methods (playTrack, onClick, the receivers) call
	 * getAdapter() on it without a null check, so they depend on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the scroll position saved under the "listIndex" preference and to read the
	 * first fully visible row when that position is saved.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up lazily; updatePlayPauseButtons shows exactly one of playButton and pauseButton
	 * depending on whether this playlist is playing.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Not looked up in onCreate; resetProgress finds it on demand and onStop clears it. Code that
	 * updates progress falls back to the time text alone while it is null.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setTimeText; the blinker also toggles its visibility while playback is
	 * paused.
	 */
	private TextView currentTimeView;
	/**
	 * Cleared by playTrack and onStop so that refreshPlaybackUi, which only sets the title while
	 * this is null, reloads the title from the service.
	 */
	private TextView trackTitleView;
	
	/** Cleared when the cache service disconnects. */
	private AudioCacheManager cacheManager;
	
	/** Track info. */
	String trackTitle;
	/**
	 * These track fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
	 * kept across recreation through the instance-state bundle.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState, reapplied after
	 * layout in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int infoScrollY;
	/**
	 * True while info dialog 2 is meant to be visible; its OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	
	/** Used while acquiring information about the current song. */
	AudioItem pendingItem;
	/**
	 * The running info lookup. It is cancelled with interruption in onDestroy and when the
	 * progress dialog is cancelled, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live item's uri in isNewBadHtml to choose between a fresh lookup and
	 * showing the item with empty server info. It is kept across recreation in the saved state.
	 */
	volatile String lastBadHtml;
	
	/** Whether the activity can expand the playlist. */
	private boolean playlistExpandable;
	
	/** Whether playlist still needs to be loaded initially. */
	private boolean needInitialLoad;
	
	/** A Boolean that indicates whether onRetainCustomNonConfigurationInstance() has been called. */
	private boolean retainingInstance;
	
	/** The refresh menu item and its state. */
	private MenuItem refreshItem;
	/**
	 * Records that a spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds the item.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	
	/** The current playlist. */
	private Playlist playlist;
	
	/** Blinks the current time view. */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
		// Each tick flips blinkOn, so the time view alternates between visible and invisible; it
		// does nothing until the time view has been looked up.
		@Override
		public void run()
			{
			if (currentTimeView != null)
				{
				if (blinkOn)
					{
					currentTimeView.setVisibility(View.VISIBLE);
					}
				else
					{
					currentTimeView.setVisibility(View.INVISIBLE);
					}
				blinkOn = !blinkOn;
				}
			}
		});
	
	/** An AudioService who manages the playlist and handles user input to play a song. */
	private AudioService audioService;
	
	/** An AudioCacheService that tracks information about a cached file. */
	private AudioCacheService cacheService;
	
	/** Callbacks for binding to the audio service. */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			// The binder exposes the service through service.get(). serviceBound tells onStart,
			// onStop and playTrack that the connection is live.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;
			
			// Runs before the playlist handover, so it only updates the controls if the service
			// already holds a playlist that isSameAs this one.
			refreshPlaybackUi();
			
			// Blink while the playlist is paused.
			if (audioService != null)
				{
				// Starts blinking only when the service is paused on this playlist, so
				// reconnecting to a paused session shows the paused look straight away.
				if (isPlaylistPlaying())
					{
					AudioService.PlayerState state = audioService.getState();
					if (state == AudioService.PlayerState.Paused)
						{
						startBlinker();
						}
					}
				}
			
			// Initialize the playlist in the service if necessary.
			if (playlist != null && audioService != null)
				{
				// A service with no playlist, or an empty one, receives the activity's playlist
				// with autoplay off, so it can answer later play requests without starting
				// playback now.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
					// The service doesn't know about the playlist yet. Get it from the activity.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					}
				else
					{
					// When both describe the same playlist, the activity adopts the service
					// instance so the current index and player state are shared. The adapter is
					// repointed so the rows reflect it.
					if (playlist.isSameAs(servicePlaylist))
						{
						// Prefer the service playlist.
						playlist = servicePlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// Refresh the adapter's playlist so the UI displays the right stuff.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							{
							playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
				
				// Start the first track if we're supposed to, but only the first time.
				if (needInitialLoad)
					{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						{
						playTrack(0);
						}
					needInitialLoad = false;
					}
				}
			}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			// Only the flag changes; audioService keeps pointing at the old instance until
			// onDestroy clears it.
			serviceBound = false;
			}
		};
	
	/** Callbacks for binding to the cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
			{
			// We've bound to AudioCacheService, cast the IBinder and get a reference to the service.
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;
			
			// Loads cache bookkeeping from the data file named for this screen as soon as the
			// cache service is reachable.
			cacheService.loadCache("Radio189194_cache.dat");
			}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
			{
			cacheBound = false;
			// Dropping the cache manager here keeps code from using it after the cache service has
			// gone.
			cacheManager = null;
			}
		};
	
	/**
	 * Once started, it reschedules itself every second while the service reports playing, and
	 * stops when isPlaying turns false. A position of -1 means none is known: the seek bar gets -1
	 * and the text shows "0:00". With a seek bar, the repost goes through the seek bar; without
	 * one, through the time view.
	 */
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			if (audioService == null)
				{
				return;
				}
			else if (seekBar != null)
				{
				final int realPosition = audioService.getPosition();
				if (realPosition != -1)
					{
					seekBar.setProgress(realPosition);
					setTimeText(TimeFormatter.format(realPosition));
					}
				else
					{
					seekBar.setProgress(realPosition);
					setTimeText("0:00");
					}
				if (audioService.isPlaying())
					{
					seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				}
			else
				{
				final int realPosition = audioService.getPosition();
				if (realPosition != -1)
					{
					setTimeText(TimeFormatter.format(realPosition));
					}
				else
					{
					setTimeText("0:00");
					}
				if (audioService.isPlaying())
					{
					currentTimeView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		};
	
	/**
	 * Package-level static bridges let the separate callback and runnable classes reach this
	 * activity's private showTrackInfo and its lookup fields.
	 */
	static void showTrackInfo(Radio189194 radio, AudioItem item, ShoutcastInfo info)
		{
		radio.showTrackInfo(item, info);
		}
	static void clearPendingTrackInfoItem(Radio189194 radio) { radio.pendingItem = null; }
	static void clearTrackInfoTask(Radio189194 radio) { radio.infoTask = null; }
	static void resetTrackInfoScrollY(Radio189194 radio) { radio.infoScrollY = 0; }
	
	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Radio";
		}
	
	@Override
	protected boolean getHandleCustomWindowColor()
		{
		return false;
		}
	
	@Override
	public String[] getParentClassNamesArray()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}
	
	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}
	
	@Override
	protected boolean isParentReachable()
		{
		// Parent reachability is delegated to the shared static ParentChecker, using the
		// "material" argument.
		return parentChecker.isReachable(this, "material");
		}
	
	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		// Code 50 matches the startActivityForResult call in requestWriteSettingsPermission. On
		// return from system settings, the stored ringtone request resumes if write access is now
		// granted; otherwise it is discarded.
		if (requestCode == 50)
			{
			if (canWriteSettings())
				{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
			else
				{
				// We failed to get permission to modify settings.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
				}
			}
		// The superclass still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, intent);
		}
	
	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}
	
	@Override // ContextMenuListener
	public void onCreateItemContextMenu(ContextMenu menu, int position)
		{
		// Each entry uses its group as an action code and the track position as its item id;
		// onContextItemSelected decodes both. An invalid position adds no entries. Group 6 (track
		// info) is added only when the item exists, while groups 1, 2, 3 and 4 depend on their
		// allow flags.
		if (playlist != null)
			{
			if (playlist.isValidIndex(position))
				{
				AudioItem selection = playlist.getItem(position);
				if (selection != null)
					{
					menu.setHeaderTitle(selection.title);
					menu.add(
						6,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
					}
				else
					{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
					}
				
				// The ringtone entry needs both the flag and a phone radio. hasTelephony also
				// returns true when the telephony manager is unavailable.
				if (ringtoneAllowed && hasTelephony())
					{
					menu.add(
						1,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
					}
				
				if (notificationAllowed)
					{
					menu.add(
						2,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
					}
				
				if (alarmAllowed)
					{
					menu.add(
						3,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
					}
				
				if (shareAllowed)
					{
					menu.add(
						4,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
					}
				}
			}
		}
	
	@Override
	public void onClick(View view)
		{
		if (view != null)
			{
			// Dispatches on view id. Every branch that uses the service first checks for it,
			// except prev/next, which go through isPlaylistPlaying and that already checks for a
			// service.
			int viewId = view.getId();
			if (viewId == R.id.play)
				{
				// Play the track.
				if (audioService != null)
					{
					// Hands the current playlist to the service before sending play, so the
					// service plays this list at its current index (0 when there is no playlist).
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					
					int trackIndex = 0;
					if (playlist != null)
						{
						trackIndex = playlist.getCurrentIndex();
						}
					intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
					startService(intent);
					}
				}
			else if (viewId == R.id.pause)
				{
				// Pause the track.
				if (audioService != null)
					{
					startService(new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()));
					}
				}
			else if (viewId == R.id.stop)
				{
				// Stop the track.
				if (audioService != null)
					{
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
					}
				}
			else if (viewId == R.id.prev)
				{
				// Skip to the previous track.
				if (isPlaylistPlaying())
					{
					startService(new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
					}
				else if (playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					}
				}
			else if (viewId == R.id.next)
				{
				// Skip to the next track.
				if (isPlaylistPlaying())
					{
					startService(new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
					}
				else if (playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
					}
				}
			else if (viewId == R.id.indicator_shuffle)
				{
				// Toggles shuffle: from SEQUENTIAL it goes to SHUFFLE, and from any other order
				// back to SEQUENTIAL.
				Playlist.PlaylistOrder mode = getPlayMode();
				if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
					{
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else
					{
					setPlaylistMode(
						Playlist.PlaylistOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (viewId == R.id.indicator_repeat)
				{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Enum.valueOf
				// throws IllegalArgumentException if the stored string is not a RepeatMode name.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (mode)
					{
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
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		boolean handled = false;
		// The item id carries the track position set in onCreateItemContextMenu; -1 marks an item
		// added without an id, and those go to the superclass.
		int position = item.getItemId();
		if (position != -1)
			{
			handled = true;
			int group = item.getGroupId();
			// Groups 14 and 15 both play the position; 17 and 16 stop or pause only when that
			// position is the service's current track on this playlist. 18 resets the cache entry;
			// 19 deletes the cached file; 13 cancels a download; 12 and 11 download without or
			// with autoplay; 1 to 3 set sounds; 4 shares; 6 shows track info.
			switch(group)
				{
				case 14:
					playTrack(position);
					break;
				
				case 15:
					playTrack(position);
					break;
				
				case 17:
					if (audioService != null && playlist != null)
						{
						// A match needs the service to hold this playlist and the position to be
						// its current index, so stop never hits a track playing from another list.
						boolean matches = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (matches)
							{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							// Tell the service to stop.
							startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
							}
						}
					break;
				
				case 16:
					if (audioService != null && playlist != null)
						{
						boolean matches = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (matches)
							{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							// Tell the service to pause.
							startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
							}
						}
					break;
				
				case 18:
					{
					if (audioService != null && playlist != null)
						{
						// Resets the chosen track's cache progress to 0. If it is the service's
						// current track, playback is reset first so the file is no longer playing.
						boolean refreshNeeded = false;
						boolean matches = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						if (matches)
							{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							// Stop if we're playing.
							audioService.reset();
							
							// Add the item to the cache.
							if (cacheService != null)
								{
								cacheService.setProgress(playlist.getItemUri(position), 0);
								}
							refreshNeeded = true;
							}
						else
							{
							// We are not playing, so we will just set up the cache.
							if (cacheService != null)
								{
								cacheService.setProgress(playlist.getItemUri(position), 0);
								refreshNeeded = true;
								}
							}
						
						// Make sure we refresh the cache state on the screen.
						if (refreshNeeded)
							{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				
				case 19:
					if (playlist != null)
						{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							{
							if (cacheService != null)
								{
								// With a bound cache service the delete is immediate. Otherwise an
								// intent starts the service with the track uri as FROM_URI.
								cacheService.deleteCachedFile(track.uri);
								}
							else
								{
								Intent intent = new Intent(
									"com.zentetix.maro2107.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
								
								startService(intent);
								}
							}
						}
					break;
				
				case 13:
					if (playlist != null && cacheService != null)
						{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							{
							// Cancelling needs a bound cache service; there is no intent fallback
							// for this group.
							cacheService.cancelDownload(track.uri);
							}
						}
					break;
				
				case 12:
					if (playlist != null)
						{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							{
							// Live streams and non-cacheable tracks are skipped. The third
							// download argument matches the AUTOPLAY extra of the intent fallback:
							// false here, true in group 11.
							if (track.isCacheable() && !track.type.isLive())
								{
								if (cacheService != null)
									{
									cacheService.download(track.uri, false, false);
									}
								else
									{
									Intent intent = new Intent(
										"com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									
									intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
									intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
									
									startService(intent);
									}
								}
							}
						}
					break;
				
				case 11:
					if (playlist != null)
						{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							{
							if (track.isCacheable() && !track.type.isLive())
								{
								if (cacheService != null)
									{
									cacheService.download(track.uri, false, true);
									}
								else
									{
									Intent intent = new Intent(
										"com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									
									intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", track.uri);
									intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
									
									startService(intent);
									}
								}
							}
						}
					break;
				
				case 1:
					if (ringtoneAllowed)
						{
						// Write-settings access comes first: with it, the flow moves to the
						// storage permission step; without it, the user is sent to system
						// settings. Both paths record type 1 and the position as pending.
						if (canWriteSettings())
							{
							requestRingtonePermission(1, position);
							}
						else
							{
							requestWriteSettingsPermission(1, position);
							}
						}
					break;
				
				case 2:
					if (notificationAllowed)
						{
						if (canWriteSettings())
							{
							requestRingtonePermission(2, position);
							}
						else
							{
							requestWriteSettingsPermission(2, position);
							}
						}
					break;
				
				case 3:
					if (alarmAllowed)
						{
						if (canWriteSettings())
							{
							requestRingtonePermission(3, position);
							}
						else
							{
							requestWriteSettingsPermission(3, position);
							}
						}
					break;
				
				case 4:
					if (shareAllowed)
						{
						Intent intent = null;
						
						if (playlist != null)
							{
							AudioItem track = playlist.getItem(position);
							if (track != null)
								{
								// A non-empty describeTrack result is used; an empty one is
								// replaced with a listening-to message built from the app name.
								String shareText = describeTrack(track);
								if (shareText.length() == 0)
									{
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
									}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
							else
								{
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
							}
						
						if (intent != null)
							{
							startActivity(intent);
							}
						}
					break;
					
				case 6:
					if (playlist != null)
						{
						AudioItem track = playlist.getItem(position);
						if (track != null)
							{
							// Storing the item is how onPrepareDialog for dialog 3 knows what to
							// look up; showDialog(3) shows the progress dialog and triggers that
							// preparation.
							boolean isStream = track.type.isLive();
							pendingItem = track;
							showDialog(3);
							}
						}
					break;
					
				default:
					// Unknown groups that still carry a position go to the superclass, whose
					// answer becomes the return value.
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		else
			{
			// We didn't give it an ID.
			handled = super.onContextItemSelected(item);
			}
		return handled;
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio189194_activity_title);
		
		// Inflate the player controls into their placeholder.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// Fills the controls placeholder with the radio controls layout. NO_ID keeps the inflated
		// root's id from its own layout rather than overriding it.
		if (stub != null)
			{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
				{
				stub.setVisibility(View.GONE);
				}
			}
		
		// Set up controls.
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			// The play, pause and stop buttons all route to onClick, which tells them apart by
			// view id.
			playButton.setOnClickListener(this);
			}
		
		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}
		
		if (stopButton == null)
			{
			stopButton = (ImageButton)findViewById(R.id.stop);
			}
		if (stopButton != null)
			{
			stopButton.setOnClickListener(this);
			}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Initialize color resources we might use later.
		if (appNameResId == -1)
			{
			// Resolved once; it is reused when share text falls back to the app name.
			appNameResId = AppInfo.getAppNameResId(this);
			}
		
		// Decide whether or not to load the playlist.
		long maxAge = DateUtils.DAY_IN_MILLIS;
		if (savedInstanceState != null)
			{
			// Retrieve important state information.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here mirror those written in onSaveInstanceState; a missing key yields
			// null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				{
				// Restores the last status line at once, so a rotation does not blank the track
				// title until the next broadcast.
				setTrackTitle(statusText);
				}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		// Only a fresh start may auto-play track 0; a recreated activity leaves playback alone.
		needInitialLoad = savedInstanceState == null;
		
		// A load already in progress is not requested again; its broadcast will still reach the
		// receiver registered in onStart.
		if (!Radio189194_PlaylistManager.isLoading(this))
			{
			// We haven't asked the PlaylistManager for the playlist yet.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio189194_track_types, R.array.Radio189194_track_files);
			if (playlistExpandable)
				{
				needRefreshAction = true;
				
				if (!showingTrackInfo && pendingItem == null)
					{
					// A saved playlist is loaded if it is at most a day old. When info is being
					// shown or fetched, the maximum age passed is 0 instead of one day.
					loadPlaylistIfStale(maxAge);
					}
				else
					{
					loadPlaylistIfStale(0);
					}
				}
			else
				{
				// Lists that are not expandable are built directly from the resource arrays with
				// the saved order and repeat mode and shown at once, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio189194/radio_playlist_673157_657151_189194";
				expander = expander.withResources(
					this,
					R.array.Radio189194_track_files,
					R.array.Radio189194_track_titles,
					R.array.Radio189194_track_descriptions,
					R.array.Radio189194_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.order = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				
				refreshPlaylistView();
				}
			}
		else
			{
			// The PlaylistManager is already working on the playlist.
			if (savedInstanceState == null)
				{
				boolean expandable = Playlist.isExpandable(this, R.array.Radio189194_track_types, R.array.Radio189194_track_files);
				needRefreshAction = expandable;
				playlistExpandable = expandable;
				}
			
			// Put up a refresh indicator if it's still expanding.
			if (Radio189194_PlaylistManager.isExpanding(this))
				{
				// If the options menu does not exist yet, startRefreshSpinner only records the
				// request.
				startRefreshSpinner();
				}
			}
		
		// Volume adjustments are applied to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Save the display rotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			{
			displayRotation = display.getRotation();
			}
		
		// Set the toolbar theme.
		applyToolbarTheme(-1);
		}
	
	@Override
	protected Dialog onCreateDialog(int id)
		{
		final Dialog dialog;
		// Dialog 3 is an indeterminate progress dialog for the info lookup; dialog 2 shows the
		// fetched info. Other ids go to the superclass.
		switch (id)
			{
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(final DialogInterface dlg)
						{
						if (infoTask != null)
							{
							// Cancelling the progress dialog interrupts the lookup. Removing the
							// dialog makes the next showDialog(3) build a new one and run
							// onPrepareDialog again.
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							
							removeDialog(3);
							}
						}
					});
				
				dialog = progressDialog;
				break;
			
			case 2:
				// Create a dialog with a custom layout that has a ScrollView.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
							{
							showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(final DialogInterface dialog)
							{
							showingTrackInfo = false;
							}
						});
				
				dialog = builder.create();
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
			}
		return dialog;
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is either pinned to the toolbar with its icon or removed from the menu
		// altogether.
		if (shareVisible)
			{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
				{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null)
					{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}
		
		if (needRefreshAction)
			{
			// Keeping a reference lets later spinner calls swap the item's action view; a deferred
			// spinner request is honoured now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				{
				startRefreshSpinner();
				}
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}
		
		// Delegates to the superclass overload that takes the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
		}
	
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// The blinker is stopped so it does not keep toggling a view after the activity is gone.
		blinker.stop();
		
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}
		pendingItem = null;
		
		// Only the reference is dropped; the binding itself was already released in onStop.
		audioService = null;
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = false;
		switch (item.getItemId())
			{
			case R.id.refresh:
				{
				// The scroll position is saved before the manager rebuilds the list, so
				// refreshPlaylistView can restore it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				// handled stays false for both shuffle items, so the superclass also receives
				// them.
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise the
				// superclass gets them.
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;

			case R.id.stop:
				// Stop the track.
				if (audioService != null)
					{
					startService(new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
					}
				handled = true;
				break;
				
			case R.id.share:
				{
				String shareText = "";
				
				// Share text order: the service's current title (unless it equals the no-track
				// string) plus the item uri; else the local current item via describeTrack; else a
				// message built from the app name.
				if (audioService != null && audioService.hasTrack())
					{
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						{
						shareText = getString(R.string.listening_to, trackTitle);
						}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
						{
						if (audioItem.hasUri())
							{
							if (shareText.length() > 0)
								{
								shareText += " ";
								}
							shareText += audioItem.uri;
							}
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					shareText = describeTrack(playlist.getCurrentItem());
					}
				if (shareText.length() == 0)
					{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
					}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				}
			}
		
		// Items not handled here fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
		}
	
	@Override
	protected void onPause()
		{
		super.onPause();
		
		// The scroll position is saved whenever the screen leaves the foreground, so it can be
		// restored the next time the list is shown.
		savePlaylistPosition();
		
		retainingInstance = false;
		}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each optional section (artist, album, year, server info,
		// description) shows its heading, divider and text only when its value is non-empty, and
		// is GONE otherwise.
		if (id == 2)
			{
			if (showingTrackInfo && infoView != null)
				{
				// Set the dialog values.
				TextView view = (TextView)infoView.findViewById(R.id.title_text);
				if (view != null)
					{
					// A missing or empty title shows the track-has-no-title string instead of an
					// empty line.
					if (trackTitle != null && trackTitle.length() > 0)
						{
						view.setText(trackTitle);
						}
					else
						{
						view.setText(getString(R.string.track_has_no_title));
						}
					}
				
				// Artist.
				view = (TextView)infoView.findViewById(R.id.artist_text);
				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				if (trackArtist != null && trackArtist.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (view != null)
						{
						view.setText(trackArtist);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					// Artist information was not available.
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (view != null)
						{
						view.setVisibility(View.GONE);
						}
					}
				
				// Album name.
				view = (TextView)infoView.findViewById(R.id.album_text);
				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				if (trackAlbum != null && trackAlbum.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (view != null)
						{
						view.setText(trackAlbum);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					// Album name was not available.
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (view != null)
						{
						view.setVisibility(View.GONE);
						}
					}
				
				// Year.
				view = (TextView)infoView.findViewById(R.id.year_text);
				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				if (trackYear != null && trackYear.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (view != null)
						{
						view.setText(trackYear);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					// Year was not available.
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (view != null)
						{
						view.setVisibility(View.GONE);
						}
					}
				
				// Info about the track from its shoutcast server.
				view = (TextView)infoView.findViewById(R.id.shoutcast_text);
				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (view != null)
						{
						view.setText(trackShoutcast);
						view.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					// Shoutcast information was not available.
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (view != null)
						{
						view.setVisibility(View.GONE);
						}
					}
				
				// An optional description of the track.
				view = (TextView)infoView.findViewById(R.id.description_text);
				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				if (trackDescription != null && trackDescription.length() > 0)
					{
					if (heading != null)
						{
						heading.setVisibility(View.VISIBLE);
						}
					if (line != null)
						{
						line.setVisibility(View.VISIBLE);
						}
					if (view != null)
						{
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
						
						// After the dialog is laid out, scroll to the right place.
						final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scroll != null)
							{
							scroll.post(new Runnable()
								{
								@Override
								public void run()
									{
									scroll.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
				else
					{
					// Description was not available.
					if (heading != null)
						{
						heading.setVisibility(View.GONE);
						}
					if (line != null)
						{
						line.setVisibility(View.GONE);
						}
					if (view != null)
						{
						view.setVisibility(View.GONE);
						}
					}
				}
			}
		else if (id == 3)
			{
			// Kick off the background work.
			AudioItem item = pendingItem;
			if (item != null)
				{
				if (item.type.isLive())
					{
					// Check whether HTML information changed.
					if (isNewBadHtml(item.uri))
						{
						// We haven't seen this HTML page yet. Refresh is appropriate.
						pendingItem = item;
						Radio189194ShoutcastCallback listener = new Radio189194ShoutcastCallback(this, item);
						ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
						infoTask = itemInfoTask;
						itemInfoTask.execute(new String[] {item.uri});
						}
					else
						{
						// Our last info is still good.
						showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
				else
					{
					// We're looking at this file's contents.
					pendingItem = item;
					Radio189194TrackInfoDialogListener listener = new Radio189194TrackInfoDialogListener(this, item);
					
					if (item.isAsset())
						{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						
						// Asset tracks are opened from the playlist folder. For example, folder
						// "Radio189194/radio_playlist_673157_657151_189194" and uri "a.mp3" give
						// "Radio189194/radio_playlist_673157_657151_189194/a.mp3"; a null or empty
						// folder uses the uri alone.
						try {
							// Find the asset and pass it on.
							String name = item.uri;
							String folder = playlist.folder;
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + name : name;
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
							}
						catch (IOException e)
							{
							// If the asset cannot be opened, the lookup state is cleared and a
							// runnable is posted to show the item with whatever it already holds.
							e.printStackTrace();
							
							infoTask = null;
							pendingItem = null;
							
							if (handler != null)
								{
								handler.post(new Radio189194ShowTrackInfoRunnable(this, item));
								}
							}
						}
					else
						{
						// We are looking at a file outside the assets.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						infoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {item.uri});
						}
					}
				}
			else
				{
				if (handler != null)
					{
					// With no pending item there is nothing to look up, so an error runnable is
					// posted instead.
					handler.post(new Radio189194TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		return super.onPrepareOptionsMenu(menu);
		}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
		// The request code is the ringtone type passed to requestPermissions: 1, 2 and 3 map to
		// the RingtoneManager ringtone, notification and alarm types. An empty result array means
		// the request was cancelled.
		switch (requestCode)
			{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// Permission was granted.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// Permission was granted.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// Permission was granted.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		}
	
	@Override // Activity
	protected void onRestart()
		{
		super.onRestart();

		// Only expandable playlists are rechecked on restart. EXPANDED triggers a new expansion,
		// SAVED reloads if the copy is older than a day, and other statuses do nothing.
		if (playlistExpandable)
			{
			AdManager.resume();
			
			// Reload the playlist information in case it changed.
			PlaylistStatus status = Radio189194_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}
	
	@Override // Activity
	protected void onResume()
		{
		super.onResume();
		}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		// Marks that a configuration change is retaining state; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
		}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		// Save any state information that is important.
		// This also matters if the device needs to bring us back on-screen.
		
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			{
			// The pending item is written only when present; on restore, getParcelable returns
			// null for a missing key.
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while info is showing. Otherwise no
		// offset is written and the restore falls back to 0.
		if (showingTrackInfo && infoView != null)
			{
			View v = infoView.findViewById(R.id.scrollview);
			if (v != null)
				{
				infoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}
	
	@Override // AndromoActivity (Activity)
	protected void onStart()
		{
		super.onStart();
		
		// Pick up changes in default player type whenever the activity starts.
		playerType = PodcastPreferences.getPlayMode(this);
		
		// Bind to the playback service.
		if (!serviceBound && !serviceStarted)
			{
			serviceStarted = true;
			
			Intent intent = new Intent(
				"com.zentetix.maro2107.audio.action.START",
				null,
				this,
				AudioService.class);
			
			intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		
		// Create a new broadcast receiver if necessary.
		if (audioReceiver == null)
			{
			// Each receiver is created and registered only when the field is null; onStop
			// unregisters it and nulls the field, so registrations stay paired.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.zentetix.maro2107.broadcast.STATE_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				{
				registerReceiver(audioReceiver, filter);
				}
			}
		
		// Create a new broadcast receiver if necessary.
		if (ringtoneReceiver == null)
			{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				registerReceiver(ringtoneReceiver, filter);
				}
			}
		
		// Create a new broadcast receiver if necessary.
		if (playlistReceiver == null)
			{
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				{
				registerReceiver(playlistReceiver, filter);
				}
			}
		
		// If the service is already bound, the controls are brought up to date without waiting for
		// a broadcast.
		refreshPlaybackUi();
		}
	
	@Override // Activity (AndromoActivity)
	protected void onStop()
		{
		super.onStop();
		
		// Save the playlist if we have it.
		if (playlistExpandable && !Radio189194_PlaylistManager.isSaving(this))
			{
			savePlaylist();
			}
		
		// Stop cache synch tasks.
		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}
		
		// Unbind from the service.
		if (serviceBound || serviceStarted)
			{
			// Unbinds even when only a bind request was made, since serviceStarted is set before
			// bindService returns a connection.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarted = false;
			}
		
		// Unregister the audio service broadcast receiver.
		if (audioReceiver != null)
			{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
			}
		
		// Unregister the ringtone broadcast receiver.
		if (ringtoneReceiver != null)
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		
		// Unregister the playlist manager broadcast receiver.
		if (playlistReceiver != null)
			{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}
		
		// Clean up any other resources that are important.
		trackTitleView = null;
		seekBar = null;
		// Clears the action view and any deferred spinner request.
		stopRefreshSpinner();
		}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
		{
		// -1 means no swatch background; the earlier toolbar color and controls background are
		// then kept.
		if (bgColor != -1)
			{
			toolbarColor = bgColor;
			
			{
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				{
				layout.setBackgroundColor(toolbarColor);
				}
			}
			}
		
		// Apply the theme.
		applyToolbarTheme(textColor);
		}
	
	@Override
	protected void onUserLeaveHint()
		{
		}
	
	/**
	 * Builds "title (album, artist, year) uri" with only the parts present. Example: title "Song",
	 * no album, artist "Band", year "1999", and a uri "a.mp3" give "Song (Band, 1999) a.mp3".
	 * Without a title, the uri alone or "" is used. The result is always passed through the
	 * listening-to string.
	 */
	private String describeTrack(AudioItem track)
		{
		String trackDetails = "";
		if (track != null)
			{
			String title = track.title;
			if (title != null && title.length() > 0)
				{
				// Maybe add some details about the track.
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
					{
					title += " (";
					if (hasAlbum)
						{
						title += album;
						if (hasArtist)
							{
							title += ", " + artist;
							}
						if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasArtist)
						{
						title += artist;
						if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasYear)
						{
						title += year;
						}
					title += ")";
					}
				
				// Maybe add a pointer to the track.
				if (track.hasUri())
					{
					if (title.length() > 0)
						{
						title += " ";
						}
					title += track.uri;
					}
				}
			else
				{
				if (track.uri != null && track.uri.length() > 0)
					{
					title = track.uri;
					}
				else
					{
					title = "";
					}
				}
			trackDetails = title;
			}
		else
			{
			trackDetails = "";
			}
		return getString(R.string.listening_to, trackDetails);
		}
	
	/**
	 * Needs external storage write access. With it, the sound is set at once and the pending
	 * fields are cleared. Without it, a rationale dialog may come first, and the request code is
	 * the ringtone type so onRequestPermissionsResult can tell which sound to set.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex)
		{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
			{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Explain why we need the permission before asking for it.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
						{
						@Override
						public void onClick(DialogInterface dlg, int which)
							{
							switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio189194.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
					new DialogInterface.OnCancelListener()
						{
						@Override
						public void onCancel(DialogInterface dlg)
							{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							}
						});
				}
			else
				{
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
				}
			}
		else
			{
			switch (ringtoneType)
				{
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				
				default:
					break;
				}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
			}
		}
	
	/**
	 * Records the request, then asks the user to open system settings for write access. The
	 * positive button opens the settings screen for this package with request code 50, which
	 * onActivityResult handles; any other outcome clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
		{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dlg, int which)
					{
					switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						
						case DialogInterface.BUTTON_POSITIVE:
							{
							// Let the user grant the permission in the system settings.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zentetix.maro2107"));
							startActivityForResult(intent, 50);
							}
							break;
						
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
			new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dlg)
					{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					}
				});
		}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so is the ringtone type on devices without telephony. Otherwise the item, folder and type
	 * are passed to SetRingtoneService; each failure shows a toast naming the sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
		{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			if (playlist != null)
				{
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex))
					{
					track = playlist.getItem(trackIndex);
					}
				if (track != null)
					{
					if (track.type.isLive())
						{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
						}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						}
					else
						{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						}
					}
				else
					{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
					}
				}
			else
				{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			}
		}
	
	private boolean canWriteSettings()
		{
		boolean granted = false;
		// Before API 23 write access to system settings needs no runtime grant, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			return Settings.System.canWrite(this);
			}
		else
			{
			granted = true;
			}
		return granted;
		}
	
	/**
	 * An explicit text color wins. Otherwise the toolbar theme's control color is used when the
	 * theme attribute resolves, and the default stays when it does not. themedColor is the theme
	 * accent, falling back to primaryColor. Buttons are tinted with SRC_IN, which keeps their
	 * shape and replaces their color.
	 */
	private void applyToolbarTheme(int textColor)
		{
		if (textColor != -1)
			{
			primaryColor = textColor;
			}
		else
			{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				{
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, toolbarThemeId));
				}
			}
		themedColor = primaryColor;
		
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			{
			themedColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, toolbarThemeId), primaryColor);
			}
		
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			{
			trackTitleView.setTextColor(primaryColor);
			}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			{
			timeView.setTextColor(primaryColor);
			}
		
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	
	@Override
	protected void setContentView()
		{
		setContentView(R.layout.audio_main);
		}
	
	/**
	 * The manager's static slot is seeded with a template holding folder, order, repeat mode and
	 * owner; the intent carries the resource array ids and the save-after-expanding flag. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast, which stops the spinner started here.
	 */
	private void expandPlaylist()
		{
		// Ask the PlaylistManager to expand the playlist.
		Intent intent = new Intent(
			"com.zentetix.maro2107.Radio189194.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio189194_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio189194/radio_playlist_673157_657151_189194";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		expander.ownerClassName = this.getClass().getName();
		Radio189194_PlaylistManager.setSavedPlaylist(expander.build());
		
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189194_track_files);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189194_track_titles);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189194_track_descriptions);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189194_track_types);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189194_playlist.json");
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Put up a refresh indicator.
		startRefreshSpinner();
		}
	
	/**
	 * Callers pass RingtoneManager type constants; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
		{
		String value = null;
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				value = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				value = getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				value = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		return value;
		}
	
	private boolean hasTelephony()
		{
		boolean result = false;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as having telephony, so the ringtone option is offered rather than
		// hidden when the device cannot be queried.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
			// Either we can't tell if there's telephony or there actually is telephony.
			result = true;
			}
		
		return result;
		}
	
	private boolean isNewBadHtml(String url)
		{
		// A null uri is never new; otherwise it is new unless it equals the last stored value.
		return url != null && !url.equals(lastBadHtml);
		}
	
	/**
	 * This says whether the service holds this playlist, not whether audio is currently playing;
	 * callers combine it with isPlaying when they need that.
	 */
	private boolean isPlaylistPlaying()
		{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		}
	
	/** Returns true if the cached copy of the given track exists on disk. */
	private boolean cacheFileExists(String uri)
		{
		// Needs a bound cache service and a non-empty uri before asking the file system.
		return cacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
		}
	
	/**
	 * The saved preference wins; otherwise the order comes from the local playlist, then the
	 * service playlist, then SEQUENTIAL. valueOf throws if the saved name is not an order
	 * constant.
	 */
	private Playlist.PlaylistOrder getPlayMode()
		{
		String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder order = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
		if (order == null)
			{
			if (playlist != null)
				{
				order = playlist.order;
				}
			else if (audioService != null)
				{
				order = audioService.getPlaylistOrder();
				}
			else
				{
				order = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		return order;
		}
	
	private void loadPlaylistIfStale(long maxAge)
		{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
		// receiver acts on the answer.
		Intent loadIntent = new Intent(
			"com.zentetix.maro2107.Radio189194.PlaylistManager.action.LOAD",
			null, 
			this,
			Radio189194_PlaylistManager.class);
		loadIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189194_playlist.json");
		loadIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
		}
	
	private void playTrack(int index)
		{
		if (playlist != null)
			{
			// The index is set even when no service is bound, so the list highlights the choice at
			// once.
			playlist.setCurrentIndex(index);
			}
		// The track is taken from the adapter, so nothing plays before refreshPlaylistView has
		// created one.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null? adapter.getItem(index) : null;
		if (track != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// Tell the service to play this track.
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Reload the title.
			trackTitleView = null;
			
			// If we weren't bound to the service, get bound so it stays alive.
			if (!serviceBound)
				{
				// Binding with the same play intent keeps the service alive for this activity;
				// onServiceConnected then refreshes the controls.
				serviceStarted = true;
				this.bindService(
					intent,
					playbackConnection,
					BIND_AUTO_CREATE);
				}
			else
				{
				refreshPlaybackUi();
				}
			}
		}
	
	/**
	 * Updates the controls only when the service holds this playlist. The title is set only while
	 * no title view is cached, and the progress updater starts one second later if audio is
	 * playing.
	 */
	private void refreshPlaybackUi()
		{
		if (audioService != null && isPlaylistPlaying())
			{
			// Start the progress updater if we have a position.
			if (audioService.hasTrack())
				{
				if (trackTitleView == null)
					{
					setTrackTitle(audioService.getTrackTitle());
					}
				int realPosition = audioService.getPosition();
				if (realPosition != -1)
					{
					setTimeText(TimeFormatter.format(realPosition));
					}
				else
					{
					setTimeText("0:00");
					}
				
				if (audioService.isPlaying())
					{
					if (currentTimeView != null)
						{
						currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
			else
				{
				setTimeText("0:00");
				}
				
			// Set the play pause buttons according to the service state.
			updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	
	private void refreshPlaylistView()
		{
		// Update the UI with the new playlist.
		if (recyclerView != null)
			{
			// The first call creates the adapter with this activity passed for its three listener
			// and context arguments; later calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
				{
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio189194));
				}
			else
				{
				// Refresh the adapter's playlist so the UI displays the right stuff.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null)
					{
					playlistAdapter.setPlaylist(playlist);
					}
				}
			
			// Retrieve the last used scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int index = 0;
			if (prefs != null)
				{
				// Restores the scroll position saved by savePlaylistPosition, defaulting to the
				// top.
				index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					{
					layoutManager.scrollToPosition(index);
					}
				}
			
			// Start the first track if we're supposed to, but only the first time.
			if (needInitialLoad && playlist != null && audioService != null)
				{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					{
					playTrack(0);
					}
				needInitialLoad = false;
				}
			}
		}
	
	/** Hands the given playlist to the audio service, keeping the service's current track. */
	private void syncPlaylistWithService(Playlist newPlaylist)
		{
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				Playlist.prepare();
				// When the service playlist differs from the activity's, the handover only goes
				// ahead if it isSameAs the new one; otherwise the method returns and the service
				// keeps its list.
				if (!servicePlaylist.isEqualTo(playlist))
					{
					if (!servicePlaylist.isSameAs(newPlaylist))
						{
						return;
						}
					
					// Locate the current track.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if its item is the track the service is
					// actually on. Otherwise the new list is searched by item, then by uri, and -1
					// means not found.
					if (currentIndex == -1
						|| !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
						else
							{
							currentIndex = -1;
							}
						}
					
					// Move playlist pointer to the service's current index.
					if (newPlaylist.isValidIndex(currentIndex))
						{
						newPlaylist.setCurrentIndex(currentIndex);
						}
					}
				// The new list takes the service's player state so the rows show the right
				// play/pause status.
				newPlaylist.playerState = audioService.getState();
				}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
			}
		}
	
	private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText)
		{
		if (playlist != null)
			{
			// The order is applied to both the local and the service playlist so they agree at
			// once, then persisted. commit() writes synchronously.
			playlist.order = mode;
			}
		
		Playlist servicePlaylist = null;
		if (audioService != null)
			{
			servicePlaylist = audioService.getPlaylist();
			}
		if (servicePlaylist != null)
			{
			servicePlaylist.order = mode;
			}
		
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
				}
			}
		
		if (toastText != null && toastText.length() > 0)
			{
			showToast(toastText);
			}
		}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
		{
		// Update repeat mode in the service if we have a reference.
		if (audioService != null)
			{
			// The service gets the mode through its setter; the local copy and the preference
			// follow.
			audioService.setRepeatMode(mode);
			}
		
		if (playlist != null)
			{
			playlist.repeatMode = mode;
			}
		
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				}
			}
		
		if (toastText != null && toastText.length() > 0)
			{
			showToast(toastText);
			}
		}
	
	private void savePlaylistPosition()
		{
		if (layoutManager != null)
			{
			// Find out where the list is showing.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				{
				listIndex = 0;
				}
			
			// Save the playlist position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null)
						{
						// Player state and current index are stored next to the scroll position
						// under this activity's private preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}
	
	private void savePlaylist()
		{
		Intent saveIntent = new Intent(
			"com.zentetix.maro2107.Radio189194.PlaylistManager.action.SAVE",
			null,
			this,
			Radio189194_PlaylistManager.class);
		saveIntent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189194_playlist.json");
		// The manager reads the playlist from its static slot, so the slot must be filled before
		// the SAVE intent starts.
		Radio189194_PlaylistManager.setSavedPlaylist(playlist);
		startService(saveIntent);
		}
	
	void setTimeText(String text)
		{
		if (currentTimeView == null)
			{
			currentTimeView = (TextView)findViewById(R.id.time_current);
			}
		if (currentTimeView != null)
			{
			currentTimeView.setText(text);
			}
		}
	
	void setTrackTitle(String text)
		{
		// statusText is updated even if the view is missing, so onSaveInstanceState still saves
		// the latest status.
		statusText = text;
		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(text);
			}
		}
	
	/** Resets the seek bar and the current time. */
	private void resetProgress()
		{
		if (seekBar == null)
			{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			}
		if (seekBar != null)
			{
			seekBar.setProgress(0);
			}
		setTimeText("0:00");
		}
	
	private void startBlinker()
		{
		if (blinker != null)
			{
			blinker.start();
			}
		}
	
	private void stopBlinker()
		{
		// After stopping, the view is forced visible so playback never leaves the time hidden in
		// the middle of a blink. Nothing happens until the time view exists.
		if (blinker != null && currentTimeView != null)
			{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
		{
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// the dialog goes to the cancel listener.
		android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		alert.create().show();
		}
	
	private void showToast(String text)
		{
		if (text != null && text.length() > 0)
			{
			// A single Toast is reused, so quick mode changes replace its text instead of queueing
			// several toasts.
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			
			if (toast != null)
				{
				toast.setText(text);
				toast.show();
				}
			}
		}
	
	/** Called when the user clicks on a track. */
	@Override // ItemClickListener
	public void onItemClick(int itemIndex)
		{
		// Negative positions, such as RecyclerView's NO_POSITION, are ignored.
		if (itemIndex >= 0)
			{
			playTrack(itemIndex);
			}
		}
	
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result)
		{
		// The lookup fields are cleared at once; the dialog work is posted so it runs on the UI
		// thread even when a background callback calls this.
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
			{
			handler.post(new Runnable()
				{
				@Override
				public void run()
					{
					// Remove the progress indicator.
					removeDialog(3);
					
					String status = null;
					String listeners = null;
					String newLine = System.getProperty("line.separator");
					// ShoutcastInfo.empty() is compared by identity. Any other result adds the
					// song title after two line breaks, online or offline by online != 0, current
					// and unique listeners, then peak, max and bitrate lines.
					if (result != null && result != ShoutcastInfo.empty())
						{
						// Use the track title plus the description from the server, if any.
						if (result.getSongTitle().length() > 0)
							{
							trackTitle = audioItem.title + newLine + newLine + result.getSongTitle();
							}
						else
							{
							trackTitle = audioItem.title;
							}
						
						// Server status.
						status = result.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline);
						
						// Current listeners.
						listeners = getString(
							R.string.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners);
						
						StringBuilder sb = new StringBuilder()
							.append(status).append(newLine)
							.append(listeners).append(newLine)
							.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
								.append(newLine)
							.append(getString(R.string.metadata_max_listeners, result.maxListeners))
								.append(newLine)
							.append(getString(R.string.metadata_bitrate, result.bitrate));
						trackShoutcast = sb.toString();
						}
					else
						{
						trackTitle = audioItem.title;
						trackShoutcast = "";
						}
					
					// Artist, album and year are always cleared here, so their sections are
					// hidden; the description comes from the item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					infoScrollY = 0;
					
					// Show description dialog now.
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(audioItem.uri);
					}
				});
			}
		}
	
	private void startRefreshSpinner()
		{
		// With a menu item the spinner shows at once and the deferred flag is cleared; without one
		// the flag is set so onCreateOptionsMenu can start it later.
		if (refreshItem != null)
			{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
			}
		else
			{
			refreshInProgress = true;
			}
		}
	
	private void stopRefreshSpinner()
		{
		if (refreshItem != null)
			{
			MenuItemCompat.setActionView(refreshItem, null);
			}
		refreshInProgress = false;
		}
	
	private void updatePlayPauseButtons(boolean playing)
		{
		// The pause button shows only when audio is playing and the service holds this playlist;
		// in every other case the play button shows.
		boolean playingThisPlaylist = playing && isPlaylistPlaying();
		
		// Set the play button visibility.
		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			if (playingThisPlaylist)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}
		
		// Set the pause button visibility.
		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			if (playingThisPlaylist)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}
	
	/** Processes the cache contents and syncs them with the playlist and audio service state. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
		{
		/**
		 * doInBackground dereferences this without a check, so it must be set before execute.
		 */
		Radio189194 activity;
		
		@Override
		protected Boolean doInBackground(Void[] params)
			{
			boolean result = false;
			
			// Manage the user's cache preferences and prune the cache if necessary.
			if (activity.playlist != null && activity.cacheService != null)
				{
				boolean keepCached = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.autoDownload();
				if (activity.audioService != null)
					{
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, current is the empty item, so no
					// row counts as the current track.
					AudioItem current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
						{
						if (isCancelled())
							{
							break;
							}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							boolean currentTrack = item.matches(current);
							
							if (activity.cacheService.containsItem(uri))
								{
								CacheItem cached = activity.cacheService.getItem(uri);
								// A cached entry is marked incomplete if keeping is off or its
								// file is gone. Example: keepCached true with the file present
								// leaves it alone; keepCached false marks it incomplete even
								// though the file exists.
								if (cached.cached && (!keepCached || !activity.cacheFileExists(uri)))
									{
									activity.cacheService.setComplete(uri, false);
									result = true;
									}
								
								// Either download the queued items or stop the ones no longer playing.
								CacheItem.CacheState state = cached.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
									{
									if (item.isCacheable() && !item.type.isLive())
										{
										activity.cacheService.download(item.uri, false, false);
										}
									}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
									// An entry still marked playing or streaming is set to STOPPED
									// unless it is the service's current track on this playlist.
									if (!matches || !currentTrack)
										{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
										}
									}
								}
							
							// The current track's entry is set to STREAMING, PLAYING or PAUSED to
							// match the service; a stopped service leaves it unchanged.
							if (matches && currentTrack)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
										}
									else
										{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
										}
									}
								else if (activity.audioService.isPaused())
									{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
									}
								}
							}
						}
					}
				else
					{
					// No audio service, so no activity.
					int size = activity.playlist.size();
					// Without a service only the cached-file check runs; no playback status is
					// changed.
					for (int i = 0; i < size; i++)
						{
						if (isCancelled())
							{
							break;
							}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
							{
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri))
								{
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.cached && (!keepCached || !activity.cacheFileExists(uri)))
									{
									activity.cacheService.setComplete(uri, false);
									result = true;
									}
								}
							}
						}
					}
				}
			else if (activity.playlist != null)
				{
				AudioCacheService service = activity.cacheService;
				}
			
			return new Boolean(result);
			}
		
		@Override
		protected void onCancelled()
			{
			}
		
		@Override
		protected void onPostExecute(Boolean result)
			{
			// Update the adapter list view as necessary.
			if (!isCancelled() && result && activity.recyclerView != null)
				{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				}
			}
		}
	
	/** This BroadcastReceiver class updates the UI according to the audio service's state. */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		public AudioServiceReceiver()
			{
			}
		
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			
			// Only react when our playlist is the one being played.
			if (isPlaylistPlaying())
				{
				if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action))
					{
					// Update UI as necessary.
					String stateName = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
					intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
					
					// valueOf throws IllegalArgumentException if the extra is not a PlayerState
					// name.
					AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
					switch (state)
						{
						// While preparing, the controls already look like playing: title from the
						// service, pause button shown, blinking off, progress at zero.
						case Preparing:
							if (audioService != null)
								{
								setTrackTitle(audioService.getTrackTitle());
								}
							
							// Update the play/pause button pair.
							updatePlayPauseButtons(true);
							
							stopBlinker();
							
							// Reset the seek bar and current position markers.
							if (seekBar != null)
								{
								seekBar.setProgress(0);
								}
							setTimeText("0:00");
							break;
						
						case Stopped:
							resetProgress();
							
							// Update the play/pause button pair.
							updatePlayPauseButtons(false);
							
							stopBlinker();
							
							// Clear the status unless it already says there is no track.
							if (statusText != null)
								{
								// The status is cleared unless it already shows the no-track
								// string.
								if (!statusText.equals(getString(R.string.no_track)))
									{
									setTrackTitle("");
									}
								}
							break;
						
						case Playing:
							// refreshPlaybackUi also starts the one-second progress updater.
							refreshPlaybackUi();
							
							// Update the play/pause button pair.
							updatePlayPauseButtons(true);
							
							stopBlinker();
							break;
						
						case Paused:
							// Update the play/pause button pair.
							updatePlayPauseButtons(false);
							
							// Blink the current time while paused.
							startBlinker();
							break;
						
						default:
							break;
						}
					
					// Update the adapter list view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action))
					{
					if (seekBar != null)
						{
						// A missing position extra reads as 0.
						final int realPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						seekBar.setProgress(realPosition);
						setTimeText(TimeFormatter.format(realPosition));
						}
					else
						{
						final int realPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(realPosition));
						}
					}
				else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
					String nowPlayingText = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
					// Non-empty text is blanked if the service is stopped and the status is not
					// already the no-track string. Empty or missing text becomes the no-track
					// string.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
						{
						// If the track is not playing, clear the status.
						if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
							{
							nowPlayingText = "";
							}
						}
					else
						{
						// We don't know what we're playing.
						nowPlayingText = getString(R.string.no_track);
						}
					setTrackTitle(nowPlayingText);
					}
				else if ("com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action))
					{
					// Nothing to do.
					}
				else if ("com.zentetix.maro2107.broadcast.ERROR".equals(action))
					{
					String errorMessage = intent.getStringExtra(
						"com.zentetix.maro2107.extra.ERROR_MESSAGE");
					// Errors replace the title line; a missing message leaves the title unchanged.
					if (errorMessage != null)
						{
						setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	
	/** Receives broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}
	
	/** Receives broadcasts from the SetRingtoneService. */
	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			
			if (!"com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				"com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action);
				}
			}
		}
	
	/** Receives broadcasts from the PlaylistManager. */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			
			if ("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				boolean matches = true;
				// Decided before the playlist is replaced: true only when a service is bound and
				// it has no playlist or one that isSameAs the old local playlist.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					{
					matches = false;
					}
				
				// Set the saved (or default) repeat and shuffle modes.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder order = getPlayMode();
				
				Playlist resultPlaylist = Radio189194_PlaylistManager.getSavedPlaylist();
				if (resultPlaylist != null)
					{
					playlist = resultPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					// Match the playlists and preserve the current track.
					syncPlaylistWithService(playlist);
					
					refreshPlaylistView();
					
					// The loaded list is saved back through the manager after the current track
					// has been synced with the service.
					savePlaylist();
					
					// Inject the playlist into the audio service.
					if (matches)
						{
						// Runs only when matches was true, which requires a bound service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					
					refreshPlaybackUi();
					
					// Blink while the playlist is paused.
					if (audioService != null)
						{
						if (isPlaylistPlaying())
							{
							AudioService.PlayerState state = audioService.getState();
							if (state == AudioService.PlayerState.Paused)
								{
								startBlinker();
								}
							}
						}
					}
				}
			else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// No saved playlist could be loaded, so expand it.
				expandPlaylist();
				}
			else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				// Nothing to do.
				}
			else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Same handover as PLAYLIST_LOADED, but nothing is saved here because expansion
				// already asked the manager to save.
				boolean matches = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					{
					matches = false;
					}
				
				// Set the saved (or default) repeat and shuffle modes.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder order = getPlayMode();
				
				Playlist resultPlaylist = Radio189194_PlaylistManager.getSavedPlaylist();
				if (resultPlaylist != null)
					{
					playlist = resultPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					// Match the playlists and preserve the current track.
					syncPlaylistWithService(playlist);
					
					refreshPlaylistView();
					
					// Inject the playlist into the audio service.
					if (matches)
						{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						}
					}
				
				// The spinner stops even when the manager's slot holds no playlist.
				stopRefreshSpinner();
				}
			else if ("com.zentetix.maro2107.Radio189194.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
				if (statusName != null)
					{
					// Only ERROR_EXPANDING stops the spinner; other statuses are ignored. valueOf
					// throws IllegalArgumentException if the name is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
						{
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
	}
