/*
 * Shows the stream items of one playlist in a list and drives playback through a bound
 * AudioService, keeping the play, pause and time controls in step with the service through
 * broadcasts. The playlist is built directly from array resources, or, when Playlist.isExpandable
 * says so, it is loaded or expanded by Radio189196_PlaylistManager and handed back through
 * PlaylistManagerReceiver, which then shares it with the service. onStart binds the service and
 * registers the receivers, and onStop undoes both and saves an expandable playlist. Shuffle and
 * repeat choices are stored as enum names in the shared "com.zentetix.maro2107.AudioActivity"
 * preferences and applied to both the local and the service playlist. Row context menus lead to
 * sharing, a track info dialog filled by background tasks, or a permission chain ending in
 * SetRingtoneService.
 */
package com.zentetix.maro2107;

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
 * Radio activity - lists the streams of a playlist and controls playback.
 */

public class Radio189196
	extends
		AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// ===============================================
	// private constants
	// ===============================================
	
	private static final int RINGTONE_CONTEXT_GROUP = 1;
	/**
	 * Context menu group ids. onCreateItemContextMenu adds each entry under one of these groups
	 * and uses the playlist position as the item id, and onContextItemSelected dispatches on the
	 * group. Groups 11 to 19 are handled there as plain numbers.
	 */
	private static final int NOTIFICATION_CONTEXT_GROUP = 2;
	private static final int ALARM_CONTEXT_GROUP = 3;
	private static final int SHARE_CONTEXT_GROUP = 4;
	private static final int INFORMATION_CONTEXT_GROUP = 6;
	
	/**
	 * The first three keys live in the activity's own getPreferences file. The last two live in
	 * the shared "com.zentetix.maro2107.AudioActivity" file and hold enum names, which are read
	 * back with valueOf.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open or loading
	 * track info dialog, the status text and the refresh flags survive recreation.
	 */
	private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String SAVE_NEEDS_REFRESH = "NeedRefreshAction";
	private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVE_STATUS_TEXT = "StatusText";
	
	/**
	 * The source value becomes the playlist folder, which is also the prefix for asset paths in
	 * onPrepareDialog. The saved file name is passed to the manager service for LOAD, SAVE and
	 * EXPAND. The cache file is loaded once the cache service connects.
	 */
	private static final String PLAYLIST_SOURCE_FILE = "Radio189196/radio_playlist_673157_657151_189196";
	private static final String PLAYLIST_SAVED_FILE = "Radio189196_playlist.json";
	private static final String CACHE_DATA_FILE = "Radio189196_cache.dat";
	
	/**
	 * One second becomes 1000 ms, the delay between runs of progressUpdater while audio plays.
	 */
	private static final int PROGRESS_INTERVAL_SECONDS = 1;
	private static final int PROGRESS_INTERVAL_MILLISECS = PROGRESS_INTERVAL_SECONDS * 1000;
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms per hour, times 24 = 86,400,000 ms per day. The hour product
	 * stays inside int range before it is widened to long. The day value is sent as the
	 * MAX_AGE_MILLISECS extra of a playlist load.
	 */
	private static final long MILLISECONDS_PER_HOUR = 1000 * 60 * 60;
	private static final long MILLISECONDS_PER_DAY = MILLISECONDS_PER_HOUR * 24;
	private static final long MAX_PLAYLIST_AGE = MILLISECONDS_PER_DAY;
	
	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Request codes for the storage permission request. They are also stored in pendingRequestCode
	 * and map to the RingtoneManager types ringtone, notification and alarm.
	 */
	private static final int PERMISSIONS_RINGTONE = 1;
	private static final int PERMISSIONS_NOTIFICATION = 2;
	private static final int PERMISSIONS_ALARM = 3;
	
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_CODE = 50;
	
	/**
	 * Written to audioService.playerType and sent as the PLAYER_TYPE extra wherever this activity
	 * hands the service its playlist or a play request.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	// ===============================================
	// private statics
	// ===============================================
	
	private static boolean firstStart = true;
	
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// ===============================================
	// variables
	// ===============================================
	
	private int swatchColor;
	
	/**
	 * The last text passed to setTrackTitle. It is kept even when the view is missing, is saved in
	 * the bundle, and is compared with the no_track string when playback stops.
	 */
	private String statusText;
	
	/**
	 * Set only by audioConnection. It is null before the first bind and after onDestroy, so every
	 * use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and nulled in onStop, so none is registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Radio189196.CacheRefreshTask cacheStateTask;
	
	// track info dialog
	private View trackInfoView;
	/**
	 * Text for the track info dialog. fillTrackInfo writes it, onPrepareDialog reads it, and the
	 * bundle carries it across recreation. trackInfoScrollY restores the description's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the task, and cleared when the info arrives or the dialog is
	 * cancelled. Being parcelled, it lets a fetch restart after recreation.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri equal to this makes onPrepareDialog skip the live-stream fetch and show empty info.
	 * volatile makes a write from any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * playlistExpandable decides whether onStop saves the playlist and onRestart reloads or
	 * re-expands it. needsInitialLoad is true only on a fresh start. The first of
	 * refreshPlaylistAdapter or onServiceConnected that sees both a playlist and a service may
	 * auto-play track 0, then clears it.
	 */
	private boolean playlistExpandable;
	private boolean needsInitialLoad;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshMenuItem exists only when the options menu kept its refresh entry. progressPending
	 * remembers a spinner request made before the menu was built, so onCreateOptionsMenu can show
	 * the spinner then.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	private boolean refreshNeeded;
	
	/**
	 * True while the track info dialog is up. Its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private AudioCacheManager cacheManager;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * -1 means not yet resolved. onCreate looks the id up once through AppInfo.
	 */
	int appNameResId = -1;
	
	/**
	 * Carry a ringtone-type request through the rationale dialog, the system settings screen and
	 * the permission callback. -1 means nothing is pending, and every cancel, denial or completion
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a repeated message updates the same toast instead of
	 * creating another.
	 */
	private Toast toast = null;
	
	/**
	 * Placeholder colors until applyThemeColors sets them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	
	/**
	 * onStart binds only when both flags are false, and onStop unbinds when either is true and
	 * then clears both. serviceStarting is not cleared on connect, so it stays true until onStop.
	 */
	private boolean serviceBound = false;
	
	// Don't start any more services while one is in the process of binding.
	private boolean serviceStarting = false;
	
	/**
	 * Gate both building the context menu and acting on its choices. Ringtone, notification and
	 * alarm start off, and sharing starts on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Flipped on every blinker tick. Starting false means the first tick hides the time text.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Created with the activity, so it runs posted work on the thread that built the activity.
	 * Task callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrackAt completes. It stores the service,
		// refreshes the controls, resumes blinking if this playlist is paused, then reconciles
		// playlists: if the service already holds an equivalent playlist the activity adopts the
		// service's copy, otherwise it hands its own playlist to the service.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the audio service, cast the IBinder and get the service instance
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			// Set before updateNowPlayingUi so later calls see the service as bound.
			serviceBound = true;
			
			// update UI
			isTimeDisplayEnabled();
			updateNowPlayingUi();
			
			// A paused session of this playlist shows its time text blinking as soon as the screen
			// reconnects.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlayerState.Paused)
				startBlinking();
			
			// tell audio service what the current playlist is
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// The service's own copy is used only when it is non-empty and matches this
				// playlist. When the service has no playlist or an empty one, this activity's
				// playlist is set on the service instead.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					// Adopting the service's object means both sides see the same current index
					// and player state, and the adapter is pointed at that object too.
					if (playlist.isSameAs(audioPlaylist))
					{
						// use the service's copy of this playlist
						playlist = audioPlaylist;
						
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}
				}
				else
				{
					// The current playlist is empty or there is no current playlist. Set it.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				
				// On a fresh start, track 0 plays when the service is stopped, or when it is
				// paused on a different playlist. && binds tighter than ||, so a stopped service
				// plays regardless of its playlist, while a service paused on this same playlist
				// is left alone.
				if (needsInitialLoad)
				{
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrackAt(0);
					needsInitialLoad = false;
				}
			}
		}
		
		// Only the flag is cleared. audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// On connect the cache service loads the cache data file named above. On disconnect
		// cacheManager is dropped.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the cache service, cast the IBinder and get the service instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			cacheService.loadCache(Radio189196.CACHE_DATA_FILE);
			isCacheEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheManager = null;
			isCacheEnabled();
		}
	};
	
	/**
	 * Each tick toggles the time text between visible and invisible. stopBlinking stops the timer
	 * and forces the text visible so it is never left hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
					
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Polls the service position and reposts itself every 1000 ms for as long as the service
	 * reports playing, forming a loop that ends on the first run after playback stops. It posts
	 * through whichever of seekBar or currentTimeView this screen uses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 means no position is known, and the text falls back to
					// "0:00".
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
				}
				else
				{
					isTimeDisplayEnabled();
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
						setCurrentTimeText(formatTime(seekPosition));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
				}
			}
		}
	};
	
	// ===============================================
	// private methods
	// ===============================================
	
	private String describeItem(AudioItem item)
	{
		// Builds "title (album, artist, year) uri", keeping only the non-empty parts with their
		// separators. For example, a title "Morning" with artist "X", year "1999" and no album
		// gives "Morning (X, 1999)" plus a space and the uri when the item has one. With no title,
		// only the uri is used. The result is always wrapped in the listening_to format, even when
		// the inner text is empty.
		String trackInfo = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				trackInfo += title;
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackInfo += " (";
					if (hasAlbum)
					{
						trackInfo += album;
						if (hasArtist)
							trackInfo += ", " + artist;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasArtist)
					{
						trackInfo += artist;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasYear)
						trackInfo += year;
					trackInfo += ")";
				}
				
				if (item.hasUri())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackInfo = item.uri;
			}
		}
		
		return getString(R.string.listening_to, trackInfo);
	}
	
	/**
	 * Records the request, then takes one of three paths. If permission is already granted it
	 * applies the sound at once and clears the pending values. If Android asks for a rationale, a
	 * confirm dialog runs first and only OK goes on to request the permission. Otherwise it
	 * requests the permission directly. The answer to a request arrives in
	 * onRequestPermissionsResult, which reads pendingItemId.
	 */
	private void requestStoragePermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(
			
			this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The same listener serves both dialog buttons, so which tells OK from
							// Cancel. Any other value is treated like Cancel.
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
									
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										
										Radio189196.this,
										new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
									
								default:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					
					this,
					new String [] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// Maps the request code to a RingtoneManager type. Unknown codes do nothing but
				// still clear the pending values below.
				case PERMISSIONS_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case PERMISSIONS_NOTIFICATION:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case PERMISSIONS_ALARM:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}
	
	/**
	 * Keeps the request pending while the user visits the system "modify system settings" screen
	 * for this package. onActivityResult picks the request up again and continues with the storage
	 * permission if writing is now allowed. Cancel or a dismissed dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(
			
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
							
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.zentetix.maro2107"));
							startActivityForResult(intent, WRITE_SETTINGS_CODE);
							break;
						}
							
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
	}
	
	/**
	 * Asks the manager service to read the saved JSON playlist, subject to the given maximum age.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			
			"com.zentetix.maro2107.Radio189196.PlaylistManager.action.LOAD",
			null,
			this,
			Radio189196_PlaylistManager.class);
		intent.putExtra(
			
			"com.zentetix.maro2107.PlaylistManager.extra.FILENAME",
			PLAYLIST_SAVED_FILE);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows fetched track data in the track info dialog on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The references are cleared before posting, so onSaveInstanceState no longer parcels a
		// finished fetch.
		trackInfoTask = null;
		gettingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed first. showingTrackInfo is set before
					// showDialog because onPrepareDialog fills the view only while it is true, and
					// the scroll offset restarts at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Static forwarders that act on a given activity instance and touch the same track info fields
	 * as the instance code.
	 */
	static void showTrackInfo(Radio189196 radio, AudioItem item, ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	static void clearPendingTrackInfoItem(Radio189196 radio) { radio.gettingTrackItem = null; }
	static void clearTrackInfoTask(Radio189196 radio) { radio.trackInfoTask = null; }
	static void resetTrackInfoScrollY(Radio189196 radio) { radio.trackInfoScrollY = 0; }
	
	/**
	 * The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
	 * counts as "no info". A song title is appended after a blank line: title "Station" with song
	 * "Tune" gives "Station", an empty line, then "Tune". Artist, album and year are always
	 * blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		if (info != null && info != ShoutcastInfo.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast =
				
				(info.online != 0 ?
				getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) + newLine +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Applies the order to the local playlist and to the service's playlist (often the same
	 * object), stores the enum name with a synchronous commit so getPlaylistMode reads it next,
	 * and toasts only for a non-empty message. The options menu passes null, so it shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder trackOrder, String toastMsg)
	{
		if (playlist != null)
			playlist.order = trackOrder;
		
		Playlist audioPlaylist;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		else
			audioPlaylist = null;
		if (audioPlaylist != null)
			audioPlaylist.order = trackOrder;
			
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, trackOrder.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * The service takes the mode through its setter, the local playlist directly, and the shared
	 * preferences store the name for playlists built or loaded later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// apply now
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		// apply later
		SharedPreferences prefs = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	
	/**
	 * The same listener is attached to both buttons, and the back key or a tap outside goes to
	 * cancelListener instead.
	 */
	private void showConfirmDialog(
		
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Show confirmation dialog
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Shows the pause button only when the service is playing this playlist, otherwise the play
	 * button, so exactly one of the two is visible when both are found. Buttons are looked up
	 * lazily because they may not exist yet.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Always returns false.
	 */
	private static boolean isSeekEnabled()
	{
		return false;
	}
	
	/**
	 * True only when the cache service is connected and a file exists at its cache path for the
	 * non-empty url.
	 */
	private boolean isCachedFileAvailable(String url)
	{
		return cacheService != null && url != null && url.length() > 0 &&
			new File(cacheService.getPath(url)).exists();
	}
	
	/**
	 * A null url is never new. While lastBadHtml is null, any non-null url counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}
	
	/**
	 * Converts a service position to display text through TimeFormatter.
	 */
	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}
	
	/**
	 * Hands the given playlist to the audio service, keeping the current
	 * track and player state of the service's playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// When the service has no playlist, the new one is handed over directly without copying
		// any state.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				// Playlist.prepare() is called before the comparisons below.
				Playlist.prepare();
				// An equal playlist keeps its index as is. A playlist that is not the same one is
				// left alone: the method returns and the service keeps its other playlist.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;
					
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched in the new playlist, first as
					// an object and then by its uri. A position of -1 leaves the new playlist's
					// index unchanged.
					int position = currentPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							// first try to match the item itself
							position = newPlaylist.indexOf(oldItem);
							if (position == -1)
								// try to match by URL or file name
								position = newPlaylist.indexOfUri(oldItem.uri);
						}
						else
							position = -1;
					}
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}
				
				// set the (new) playlist's state from the current state of the audio service
				newPlaylist.playerState = audioService.getState();
			}
			// Any new playlist that got this far ends up in the service, marked as a radio player.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}
	
	/**
	 * Displays a toast message.
	 * @param message
	 */
	private void showToast(String message)
	{
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(
					
					this,
					"",
					Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Always returns true.
	 */
	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}
	
	/**
	 * A color of -1 means "take the control color of the toolbar theme", and when that theme
	 * attribute is missing, themeColor keeps its old value. SRC_IN tints only the icons' opaque
	 * pixels, so the play, pause and stop shapes take the color while the title and time text are
	 * recolored.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// use the toolbar theme's color
			int attributeId = ThemeUtils.resolveAttr(
				
				this,
				R.attr.toolbar_theme);
			if (attributeId != 0)
				themeColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, attributeId));
		}
		else
			themeColor = color;

		// accent color
		this.accentColor = this.themeColor;
		int attributeId = ThemeUtils.resolveAttr(
			
			this,
			R.attr.toolbar_theme);
		if (attributeId != 0)
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, attributeId), this.themeColor);

		// play button
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// pause button
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		// track title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);

		// current time (time played into file)
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);
			
		// stop button
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, an item that
	 * is not a live stream, and telephony present unless the type is not a ringtone. Each failure
	 * ends in a long toast. A passing item goes to SetRingtoneService with the playlist folder and
	 * the type, and its broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(
		
		int itemId,
		int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemId))
					item = playlist.getItem(itemId);
				if (item != null)
				{
					if (item.type.isLive())
						Toast.makeText(
							
							this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
								.show();
					else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// set the selected item as ringtone
						Intent intent = new Intent(
							
							this,
							SetRingtoneService.class);

						intent.putExtra(
							
							"com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							
							"com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							
							"com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE",
							type);
							
						startService(intent);
					}
					else
						Toast.makeText(
							
							this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
		else
			Toast.makeText(
				
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG)
					.show();
	}
	
	/**
	 * The view is looked up lazily because onStop and playTrackAt do not keep it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * Always returns true.
	 */
	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}
	
	/**
	 * The index is set on the playlist first and the item is read through the adapter, so nothing
	 * plays until refreshPlaylistAdapter has attached one. The play request goes through
	 * startService, so the service runs on its own apart from the binding. If the service is not
	 * bound yet, the same intent binds it and onServiceConnected refreshes the UI.
	 */
	private void playTrackAt(int position)
	{
		// tell the current playlist which track to play
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			// notify audio service to pick up changes and play track
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
				
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", position);
			startService(intent);
			
			// nullify reference to help prevent memory leaks
			trackTitleView = null;
			
			// either bind to the audio service or update the UI
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlayingUi();
		}
	}
	
	/**
	 * Keeps statusText even when the title view is missing, so the text can be saved and shown
	 * later.
	 */
	void setTrackTitle(String title)
	{
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Always returns false.
	 */
	private static boolean isCacheEnabled()
	{
		return false;
	}
	
	/**
	 * OFF is the fallback when no repeat mode was saved.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Only the three RingtoneManager types used by this activity have names, and any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Builds a playlist shell with the folder, order, repeat mode and owner class, registers it as
	 * the manager's current playlist, then sends the ids of the four track arrays. The manager
	 * expands and saves the playlist and answers with PLAYLIST_EXPANDED or ERROR. The spinner
	 * stays on until one of those hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			
			"com.zentetix.maro2107.Radio189196.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio189196_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = Radio189196.PLAYLIST_SOURCE_FILE;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		expander.ownerClassName = getClass().getName();
		// The shell must be registered before the intent is sent, because the manager works on its
		// current playlist.
		Radio189196_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra(
			
			"com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio189196_track_files);
		intent.putExtra(
			
			"com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio189196_track_titles);
		intent.putExtra(
			
			"com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio189196_track_descriptions);
		intent.putExtra(
			
			"com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio189196_track_types);
			
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", PLAYLIST_SAVED_FILE);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}
	
	/**
	 * Refreshes the playlist adapter.
	 */
	private void refreshPlaylistAdapter()
	{
		// The first call creates the adapter with this activity as its click and context menu
		// listener, and later calls only swap the playlist. The list then scrolls to the index
		// saved by savePlaylistPosition, or row 0 if none was saved.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(
					
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio189196));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// scroll to the saved position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int positionInList = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(positionInList);
			}
	
			// Same auto-play rule as onServiceConnected: track 0 plays only if the service is
			// stopped or paused on another playlist. Whichever of the two places runs first with
			// both a playlist and a service clears the flag.
			if (needsInitialLoad && playlist != null && audioService != null)
			{
				// only play if nothing is playing or another playlist is paused
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrackAt(0);
				needsInitialLoad = false;
			}
		}
	}
	
	/**
	 * A saved preference wins. Without one the order comes from the local playlist, then from the
	 * service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistMode()
	{
		String saved = getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_PLAYLIST_MODE, null);
		Playlist.PlaylistOrder order = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
		if (order == null)
		{
			if (playlist != null)
				order = playlist.order;
			else if (audioService != null)
				order = audioService.getPlaylistOrder();
			else
				order = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return order;
	}
	
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION (-1) comes back when no row is fully visible, such as for an empty list,
			// and is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREFS_LIST_INDEX, position);
					
					if (playlist != null)
					{
						// Player state and current index are stored next to the scroll index in
						// the activity's own preferences, not in the shared audio preferences.
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// Matching uses isSameAs, so a reloaded copy of the same playlist still counts as the one
		// playing.
		return (audioService != null &&
			
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below Android 6.0 (API 23) the write-settings right is granted at install, so the answer is
	 * always true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Returns {@code true} if the device supports making phone calls.
	 * 
	 * @return whether the device supports making phone calls
	 */
	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony. Only a phone type of NONE rules
		// out ringtones.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Swaps the refresh item's view for an indeterminate progress layout. Without the item yet,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		// start progress bar if possible or set it to start later
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}
	
	/**
	 * The time text is forced visible after stopping, since the last tick may have hidden it.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * progressPending is cleared even when there is no menu item, so a later menu build does not
	 * show a stale spinner.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		progressPending = false;
	}
	
	/**
	 * Updates the playback controls.
	 */
	private void updateNowPlayingUi()
	{
		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is read from the service only while trackTitleView is null, which
				// holds before the first lookup and after playTrackAt or onStop clear it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getTrackTitle());
					
				// update time
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				else
					setCurrentTimeText("0:00");
				// While playing, the progressUpdater loop starts one second later.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, PROGRESS_INTERVAL_MILLISECS);
			}
			else
				setCurrentTimeText("0:00");
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Zeroes the seek bar, if the layout has one, and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Registers the current playlist with the manager first and then requests SAVE to the same
	 * file that loadPlaylist reads. The PLAYLIST_SAVED reply changes nothing here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			
			"com.zentetix.maro2107.Radio189196.PlaylistManager.action.SAVE",
			null,
			this,
			Radio189196_PlaylistManager.class);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", PLAYLIST_SAVED_FILE);
		Radio189196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Starts the BlinkTimer that toggles the time text.
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}
	
	// ===============================================
	// list callbacks
	// ===============================================
	
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as NO_POSITION, are ignored.
		if (position >= 0)
			playTrackAt(position);
	}
	
	/**
	 * Every entry uses the row's position as its item id, so onContextItemSelected knows which
	 * track was chosen. The info entry is added only when the row has an item, and the ringtone
	 * entry only when the device has telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(INFORMATION_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(RINGTONE_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(NOTIFICATION_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(ALARM_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(SHARE_CONTEXT_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	// ===============================================
	// activity
	// ===============================================
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Activity type reported to analytics.
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Delegates to the shared parentChecker with "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The outcome is judged by canWriteSettings rather than resultCode. Once writing is
		// allowed, a pending request moves on to the storage permission step, and otherwise it is
		// dropped.
		if (requestCode == WRITE_SETTINGS_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
					requestStoragePermission(pendingRequestCode, pendingItemId);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go to the service by intent. Previous and next go to the service only
	 * while it plays this playlist, and otherwise just move the local playlist's index and redraw
	 * the list so the highlight moves. Shuffle and repeat are read from preferences and toggled or
	 * cycled.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					Intent intent = new Intent(
						
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					// The current index of this playlist is sent, or 0 when there is no playlist.
					intent.putExtra(
						
						"com.zentetix.maro2107.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					// Only the highlighted row changes here, and nothing starts playing.
					playlist.previous();
					
					// show new highlighted track in the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					// show new highlighted track in the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle shuffle
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				switch (repeatMode)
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
	
	/**
	 * The item id is the playlist position set in onCreateItemContextMenu. Every known group
	 * returns true even when its checks stop it from acting. An id of -1 or an unknown group goes
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled;
		
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case RINGTONE_CONTEXT_GROUP:
					if (ringtoneMenuEnabled)
					{
						// With write-settings already allowed, the request goes straight to the
						// storage permission step, and this break leaves the whole switch.
						// Otherwise the write-settings dialog comes first.
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSIONS_RINGTONE, itemId);
							break;
						}
						requestWriteSettingsPermission(PERMISSIONS_RINGTONE, itemId);
					}
					break;
					
				case NOTIFICATION_CONTEXT_GROUP:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSIONS_NOTIFICATION, itemId);
							break;
						}
						requestWriteSettingsPermission(PERMISSIONS_NOTIFICATION, itemId);
					}
					break;
					
				case ALARM_CONTEXT_GROUP:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(PERMISSIONS_ALARM, itemId);
							break;
						}
						requestWriteSettingsPermission(PERMISSIONS_ALARM, itemId);
					}
					break;
					
				case SHARE_CONTEXT_GROUP:
					if (shareMenuEnabled)
					{
						Intent sendIntent;
						// The share text is built the same way as for the options menu's share of
						// a playlist item.
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String trackInfo = describeItem(audioItem);
								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
								sendIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;
					
				case INFORMATION_CONTEXT_GROUP:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Only records the item and opens the progress dialog, and
							// onPrepareDialog starts the fetch.
							audioItem.type.isLive();
							gettingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
					
				// Download with auto-play, only for cacheable items that are not live. A connected
				// cache service is called directly and the break leaves the switch. Otherwise a
				// DOWNLOAD intent starts AudioCacheService.
				case 11:
					// download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
								break;
							}
							Intent intent = new Intent(
								
								"com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
					break;
					
				// Same as group 11 without auto-play.
				case 12:
					// download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
								break;
							}
							Intent intent = new Intent(
								
								"com.zentetix.maro2107.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
					
				// Cancelling a download needs a connected cache service, and with none it does
				// nothing.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
					
				// Groups 14 and 15 both play the chosen row.
				case 14:
					playTrackAt(itemId);
					break;
					
				case 15:
					playTrackAt(itemId);
					break;
					
				// Pause, and stop below, act only when the chosen row is the current track of the
				// playlist the service is playing.
				case 16:
					// pause
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
					
				case 17:
					// stop
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
					
				// Resets progress. The current track of this playlist is reset in the service and
				// its cached progress set to 0. For any other row only the cached progress is
				// zeroed, which needs the cache service. The list is redrawn only if something
				// changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean updated;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
							updated = true;
						}
						else
							updated = false;
						
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
					
				// Deletes the cached file, directly through a connected cache service, or through
				// a DELETE intent to AudioCacheService otherwise.
				case 19:
					// delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent intent = new Intent(
								
								"com.zentetix.maro2107.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores the saved state, then gets the
	 * playlist by one of three routes: loading the saved file, building it from the track arrays,
	 * or waiting for a manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// call up to base method
		super.onCreate(savedInstanceState);

		// initialize toolbar title
		setToolbarTitle(R.string.Radio189196_activity_title);
		
		// inflate radio controls in music controls
		ViewStub importStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is hidden if inflating the radio controls returns nothing.
		if (importStub != null)
		{
			importStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			importStub.setInflatedId(View.NO_ID);
			if (importStub.inflate() == null)
				importStub.setVisibility(View.GONE);
		}

		// set button listeners
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// initialize recyclerView from xml
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);

	    // set fixed size for optimization
	    recyclerView.setHasFixedSize(true);
	    
	    // use linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
		// -1 means the name resource has not been looked up yet.
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);
		
		// restore the state saved by onSaveInstanceState()
		boolean restartTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
			gettingTrackItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
			// The dialog is restarted if info was being fetched or the dialog was showing.
			restartTrackInfo = gettingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(SAVE_PROGRESS_PENDING);
			refreshNeeded = savedInstanceState.getBoolean(SAVE_NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
		}
		
		// Only a fresh start may auto-play track 0, never a recreation.
		needsInitialLoad = (savedInstanceState == null);
		
		// When the manager is idle, an expandable playlist is loaded from the saved file; a day's
		// maximum age applies, or 0 while a track info dialog is being restored. Otherwise the
		// playlist is built synchronously from the four arrays and shown at once.
		if (!Radio189196_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				
				this,
				R.array.Radio189196_track_types,
				R.array.Radio189196_track_files);
			if (playlistExpandable)
			{
				// load playlist from file
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !restartTrackInfo ? MAX_PLAYLIST_AGE : 0L);
			}
			else
			{
				// expand playlist from array resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = Radio189196.PLAYLIST_SOURCE_FILE;
				expander = expander.withResources(
					
					this,
					R.array.Radio189196_track_files,
					R.array.Radio189196_track_titles,
					R.array.Radio189196_track_descriptions,
					R.array.Radio189196_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.order = getPlaylistMode();	// track order
				expander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				expander.ownerClassName = getClass().getName();
				// The repeat name read above must match a RepeatMode constant, since valueOf
				// throws for any other name.
				playlist = expander.build();
				
				// show the playlist
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is busy, its result arrives later by broadcast. Only a fresh start
			// recomputes the flags, and a recreation keeps the restored ones.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
					
					this,
					R.array.Radio189196_track_types,
					R.array.Radio189196_track_files);
			}
			if (Radio189196_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// initialize ad module
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Records the current rotation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 takes the color from the toolbar theme until onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}
	
	/**
	 * Managed dialogs are created once per id and reused, and removeDialog forces a fresh build.
	 * onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// display track info dialog from a special layout
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				// Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
				// recreation.
				dialog =
					new android.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
						
				break;
			}
			
			case DIALOG_GETTING_TRACK_INFO:
			{
				// create new progress dialog and return it
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the running info task and forgets the
				// item, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Share is always shown as an action icon when enabled and removed otherwise. The refresh
	 * entry survives only when refreshNeeded, and a spinner requested earlier is shown on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// A null refreshMenuItem later makes showRefreshProgress store the request instead of
		// showing it.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base overload with three arguments finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Stops the blinker, cancels any info task and drops the service reference after the base
	 * class runs.
	 */
	@Override
	protected void onDestroy()
	{
		// call up to base method
		super.onDestroy();
		blinker.stop();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		
		// nullify audioService
		audioService = null;
	}
	
	/**
	 * Only the share, stop, refresh and the three repeat items set handled when they act. The
	 * shuffle items leave handled false, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// handle item selection
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// get audio info from now-playing audio service
				String trackInfo = "";
				
				// The share text comes from the service's now-playing track when it has one: its
				// title in listening_to, unless it is the no_track text, then a space and the uri.
				// Otherwise it comes from this playlist's current item, and last from the app
				// name.
				if (audioService != null && audioService.hasTrack())
				{
					// first line of info
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, trackTitle);
					
					// second line of info
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasUri())
					{
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// describe the current item of this activity's playlist
					trackInfo = describeItem(playlist.getCurrentItem());
				}
				
				// get app name if no track info is available
				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
					
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(sendIntent);
				
				handled = true;
				break;
			}
			
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			
			case R.id.refresh:
				// The scroll position is saved before the playlist is re-expanded, so
				// refreshPlaylistAdapter can return to it.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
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
								
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			default:
				break;
		}

		// if the action wasn't handled, bubble it up to the base class
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// save the current position in list
		savePlaylistPosition();
		
		// Clears the flag set by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each of the five optional sections, artist, album, year, listener info and description,
		// shows its heading, divider and text only when its text is non-empty and is hidden with
		// GONE otherwise. The title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (infoView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						infoView.setText(trackInfoTitle);
					else
						infoView.setText(getString(R.string.track_has_no_title));
				}
				
				// hide or show artist line
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null)
					{
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				// hide or show album line
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null)
					{
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				// hide or show year line
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null)
					{
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				// hide or show Shoutcast info line
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null)
					{
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				// hide or show description line
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (infoView != null)
					{
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						
						// Scrolling is posted so it runs after layout, when the scroll view knows
						// its content height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A non-null item starts one of three tasks: ItemInfoTask for live streams,
			// AssetInfoTask for bundled assets, and RemoteInfoTask otherwise. Each reports through
			// a callback object that holds this activity and the item.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				if (item.type.isLive())
				{
					// A live stream whose uri equals lastBadHtml skips the network and shows empty
					// info at once.
					if (isNewBadHtml(item.uri))
					{
						gettingTrackItem = item;
						Radio189196ShoutcastCallback callback = new Radio189196ShoutcastCallback(this, item);
						ItemInfoTask task = new ItemInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String [] { item.uri });
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					gettingTrackItem = item;
					Radio189196TrackInfoDialogListener callback = new Radio189196TrackInfoDialogListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String trackFileName = item.uri;
							String relativePath = playlist.folder;
							// An empty or null folder leaves the file name as is. Folder "a" with
							// file "b.mp3" opens "a/b.mp3" from the assets.
							String path = relativePath != null && !"".equals(relativePath) ?
								relativePath + "/" + trackFileName : trackFileName;
							task.execute(new AssetFileDescriptor [] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch is abandoned and the
							// runnable is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							
							if (handler != null)
								handler.post(new Radio189196ShowTrackInfoRunnable(this, item));
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String [] { item.uri });
					}
				}
			}
			else if (handler != null)
				handler.post(new Radio189196TrackInfoErrorRunnable(this));
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/* Callback received when a permissions request has been completed. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first result is checked, as one permission was requested. The sound is set for
		// pendingItemId, and a denial just drops the request.
		switch (requestCode)
		{
			case PERMISSIONS_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			
			case PERMISSIONS_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			
			case PERMISSIONS_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Cleared for every request code, including those passed to the base class.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Only an expandable playlist is refreshed when the activity returns from stopped. After an
	 * EXPANDED status it is expanded again, and after a SAVED status it is loaded with a day's
	 * maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus state = Radio189196_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (state == PlaylistStatus.SAVED)
				loadPlaylist(MAX_PLAYLIST_AGE);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// always call superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The flag marks that a configuration change is retaining this instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// set the flag to indicate the instance is being retained
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// call up to base method
		super.onSaveInstanceState(savedInstanceState);
		
		// The item is stored only while a fetch is pending, so onCreate can restart it.
		if (gettingTrackItem != null)
			savedInstanceState.putParcelable(SAVE_GETTING_TRACK_INFO, gettingTrackItem);
		savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is open, and
		// otherwise nothing is stored for it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVE_PROGRESS_PENDING, progressPending);
		savedInstanceState.putBoolean(SAVE_NEEDS_REFRESH, refreshNeeded);
		savedInstanceState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds to AudioService with the START action and the radio player type, registers the three
	 * receivers, and refreshes the controls from any service reference already held.
	 */
	@Override
	protected void onStart()
	{
		// call up to base method
		super.onStart();
		
		// Refreshes streamType from PodcastPreferences on each start.
		streamType = PodcastPreferences.getPlayMode(this);
		
		// bind to Audio Service
		if (!serviceBound && !serviceStarting)
		{
			// Set before binding so a second onStart before the connection arrives does not bind
			// again.
			serviceStarting = true;
			
			Intent playerIntent = new Intent(
				
				"com.zentetix.maro2107.audio.action.START",
				null,
				this,
				AudioService.class);
			playerIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);

			// BIND_AUTO_CREATE creates the service if it is not running. The connection later
			// lands in audioConnection.
			bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zentetix.maro2107.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Does nothing while no service is held or it plays another playlist.
		updateNowPlayingUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh task, unbinds the service, unregisters the receivers and drops view
	 * references.
	 */
	@Override
	protected void onStop()
	{
		// call up to base method
		super.onStop();
		
		// save playlist
		if (playlistExpandable && !Radio189196_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// stop showing cache states
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// unbindService needs a matching bind, and both flags are set only after a bindService
		// call.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// nullify references to help prevent memory leaks
		trackTitleView = null;
		// Dropped views are looked up again on the next use.
		seekBar = null;
		
		// Removes any spinner and clears progressPending.
		hideRefreshProgress();
	}
	
	/**
	 * A swatch of -1 leaves the controls' background as it is. The theme color is applied either
	 * way, and a -1 there means the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newThemeColor)
	{
		// The swatch is stored in swatchColor and painted as the music controls' background.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.swatchColor);
		}
		
		applyThemeColors(newThemeColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Sets audio_main as the content layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// ===============================================
	// receivers
	// ===============================================

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
		 * unregistered in onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	/**
	 * Turns PlaylistManager results into screen state. LOADED and EXPANDED install the manager's
	 * current playlist with the saved repeat mode and order, NOT_LOADED falls back to expanding,
	 * SAVED changes nothing, and an ERROR with status ERROR_EXPANDING removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// playServicePlaylist is worked out before the playlist field is replaced, so it
			// compares the service with the playlist shown so far.
			if ("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// hand the new playlist to the service if it plays this playlist or none
				boolean playServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// Repeat mode and order are read before the new playlist is installed, so the
				// saved user choice overrides whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_REPEAT_MODE, getRepeatModeDefault().name()));
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio189196_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved back through the manager right after it is
					// shown.
					savePlaylist();
					
					// The service gets the new playlist when it had none or was playing the
					// previous version of this one.
					if (playServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isSeekEnabled();
					isTimeDisplayEnabled();
					updateNowPlayingUi();
					
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlayerState.Paused)
						startBlinking();
					isCacheEnabled();
				}
			}
			else if ("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// If the playlist can't be loaded, try to expand it.
				expandPlaylist();
			}
			else if ("com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a loaded playlist, without saving or refreshing the
				// now-playing controls.
				boolean playServicePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.zentetix.maro2107.AudioActivity", MODE_PRIVATE).getString(PREFS_REPEAT_MODE, getRepeatModeDefault().name()));
				Playlist.PlaylistOrder order = getPlaylistMode();
				Playlist newPlaylist = Radio189196_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					
					if (playServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
					isCacheEnabled();
				}
				
				// The spinner is hidden even when the manager has no playlist.
				hideRefreshProgress();
			}
			else if (!"com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.zentetix.maro2107.Radio189196.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING triggers any action, and other statuses are ignored.
				String statusName = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}
	
	/**
	 * Broadcasts from AudioService are ignored unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// process intent
			if (isPlayingThisPlaylist())
			{
				if ("com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action))
				{
					// The state extra is mapped with PlayerState.valueOf, so it must name one of
					// the service's states.
					String stateName = intent.getStringExtra("com.zentetix.maro2107.extra.STATE");
					intent.getIntExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 0);
					
					// update Play, Pause, and Stop buttons (and indicators)
					switch (AudioService.PlayerState.valueOf(stateName))
					{
						// Preparing shows the new title and the pause button, stops blinking and
						// zeroes the time.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							
							updatePlayPauseButtons(true);
							stopBlinking();
							
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
							
						// Stopped resets progress and shows the play button. The title is cleared
						// unless it already shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							break;
							
						// Playing refreshes the controls, which also restarts the progress loop.
						case Playing:
							isSeekEnabled();
							isTimeDisplayEnabled();
							updateNowPlayingUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
							
						// Paused shows the play button and blinks the time text.
						case Paused:
							updatePlayPauseButtons(false);
							
							// just blink the time
							startBlinking();
							break;
							
						default:
							break;
					}
					
					// update track list adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The list is redrawn after every state change so the row highlight follows
					// the service.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action))
				{
					// A missing position extra counts as 0.
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
					else
					{
						isTimeDisplayEnabled();
						int seekPosition = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
						setCurrentTimeText(formatTime(seekPosition));
					}
				}
				else if ("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					isNowPlayingTextEnabled();
					String text = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A non-empty text is blanked when
					// the service has stopped, unless the current status already shows no_track.
					if (text != null && text.length() != 0)
					{
						// clear the text once playback has stopped
						if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
								text = "";
					}
					else
						text = getString(R.string.no_track);
					
					setTrackTitle(text);
				}
				else if (!"com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action)
					&& "com.zentetix.maro2107.broadcast.ERROR".equals(action))
				{
					// The error message replaces the title, and a missing message leaves the title
					// as it is.
					String message = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * An {@link AsyncTask} that updates the cache states of the playlist's items.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Must be set before execute. doInBackground reads this activity's playlist and services
		 * off the UI thread, and onPostExecute redraws its list.
		 */
		Radio189196 activity;
		
		@Override
		protected final Object doInBackground(Object [] params)
		{
			boolean itemsUpdated;

			// Returns whether any cache entry changed, and onPostExecute redraws only then.
			// Without a playlist or cache service nothing is checked.
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The two cache settings are read once per run and apply to every item.
				boolean cachingEnabled = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.autoDownload();
				
				if (activity.audioService != null)
				{
					// get the track playing in the audio service
					boolean playlistIsPlayingNow = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so no item
					// matches it.
					AudioItem selectedTrack = playlistIsPlayingNow ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					itemsUpdated = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							
							boolean itemIsSelectedTrack = item.matches(selectedTrack);
							
							if (activity.cacheService.containsItem(itemUrl))
							{
								// An entry marked cached loses that mark when caching is off or
								// its file no longer exists on disk.
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
								// drop items whose cached file is gone
								if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(itemUrl)))
								{
									activity.cacheService.setComplete(itemUrl, false);
									itemsUpdated = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued items start downloading if
								// cacheable and not live. Otherwise a PLAYING or STREAMING mark on
								// a row that is not the service's current track is reset to
								// STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
										activity.cacheService.download(item.uri, false, false);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!playlistIsPlayingNow || !itemIsSelectedTrack))
								{
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									itemsUpdated = true;
								}
							}
							
							// update selected track
							if (playlistIsPlayingNow && itemIsSelectedTrack)
							{
								// The current track is marked STREAMING or PLAYING while the
								// service plays, depending on isStreaming, or PAUSED while it is
								// paused.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										itemsUpdated = true;
									}
									else
									{
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										itemsUpdated = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									itemsUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the stale cached marks are cleared, and play
					// states are left unchanged.
					int size = activity.playlist.size();
					itemsUpdated = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.uri;
							
							if (activity.cacheService.containsItem(itemUrl) &&
								activity.cacheService.getItem(itemUrl).cached &&
								!(cachingEnabled && activity.isCachedFileAvailable(itemUrl)))
							{
								activity.cacheService.setComplete(itemUrl, false);
								itemsUpdated = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				itemsUpdated = false;
			}
			
			return new Boolean(itemsUpdated);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean built in doInBackground comes back here unchanged.
			Boolean itemsUpdated = (Boolean) result;
			
			// The list is redrawn only for a run that was not cancelled, changed something, and
			// still has a list.
			if (!isCancelled() && itemsUpdated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
