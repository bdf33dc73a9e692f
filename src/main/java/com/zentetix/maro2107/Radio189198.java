/*
 * Plays a radio-style playlist through a bound audio service and shows its tracks in a
 * RecyclerView with play, pause and stop controls, a time counter that blinks while paused, and
 * per-track context menus. onStart binds the player service and registers three broadcast
 * receivers, and onStop undoes all of this. When the service connects, it either takes this
 * activity's playlist or hands back a similar playlist of its own. The playlist is built directly
 * from resource arrays, or, when expandable, loaded and expanded by a separate playlist-manager
 * service that reports back through broadcasts. Shuffle and repeat choices persist in shared
 * preferences, and the track-info and set-as-sound flows chain dialogs, background tasks, saved
 * state and permission requests.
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

public class Radio189198 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Shared preferences
	private static final String	AUDIO_SHARED_PREFERENCES = "com.zentetix.maro2107.AudioActivity";
	
	/**
	 * These keys are split between two preference files. PLAYLIST_MODE and REPEAT_MODE live in the
	 * AUDIO_SHARED_PREFERENCES file. PLAYER_STATE, LIST_INDEX and CURRENT_TRACK are written by
	 * savePlaylistState to the activity's own getPreferences file. Reading a key from the other
	 * file silently yields its default.
	 */
	private static final String	PLAYER_STATE = "playerState";
	/**
	 * Must hold the exact name of a PlaylistOrder constant, because getPlaylistMode passes the
	 * stored string straight to valueOf.
	 */
	private static final String	PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Holds a RepeatMode constant name. Every reader falls back to OFF when the key is absent and
	 * parses it with valueOf.
	 */
	private static final String	REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Index of the first fully visible list row. savePlaylistState stores 0 when no row is fully
	 * visible, and refreshPlaylistAdapter scrolls back to it.
	 */
	private static final String	LIST_INDEX = "listIndex";
	private static final String	CURRENT_TRACK = "currentTrack";
	
	// Dialog types
	private static final int	DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the two managed dialogs, passed to showDialog and removeDialog. onCreateDialog
	 * builds each one once; onPrepareDialog runs on every show and does the real work.
	 */
	private static final int	DIALOG_GETTING_TRACK_INFO = 3;
	
	// Permission requests
	private static final int	PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Request codes for the three set-as-sound actions. They are also stored in pendingRequestCode
	 * and mapped to a RingtoneManager type in runWithStoragePermission and
	 * onRequestPermissionsResult.
	 */
	private static final int	PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int	PERMISSION_REQUEST_ALARM = 3;
	
	/**
	 * Request code for the system write-settings screen. When that screen returns,
	 * onActivityResult resumes the pending set-as-sound action if the permission is now granted.
	 */
	private static final int	REQUEST_CHANGE_SETTINGS = 50;
	
	private static boolean			initialized = true;
	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentChecker	parentChecker = new AndromoActivity.ParentChecker();
	
	// Saved fields
	private String			nowPlayingText;

	// Dynamic fields
	private int				swatchColor;				// swatch color of the toolbar, if there is one
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. It is null before the first
	 * binding, and nearly every control path checks it and does nothing, or only local work, when
	 * it is null.
	 */
	private AudioService	audioService;
	private AudioServiceReceiver	audioReceiver;
	private boolean			cacheBound;
	/**
	 * Filled when cacheConnection connects. While it is null, the cache context-menu actions fall
	 * back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService	audioCacheService;	
	private SetRingtoneReceiver	ringtoneReceiver;
	private PlaylistManagerReceiver	playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask	cacheTask;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * fields, and onSaveInstanceState reads its scroll position.
	 */
	private View			trackInfoView;
	/**
	 * Vertical scroll of the description inside the track-info dialog. It is saved in the bundle
	 * and reapplied after the dialog is prepared, and showTrackInfo resets it to 0 for each new
	 * result.
	 */
	int						trackInfoScrollY;
	/**
	 * The trackInfo strings are the last fetched result. showTrackInfo writes them,
	 * onPrepareDialog displays them, and the instance bundle keeps them so a recreated activity
	 * re-shows identical text.
	 */
	String					trackInfoTitle;
	String					trackInfoAlbum;
	String					trackInfoArtist;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means the "getting track info" step is in
	 * progress; onCreate restores it as gettingTrackInfo and onSaveInstanceState stores it.
	 */
	AudioItem				pendingTrackInfoItem;
	/**
	 * The running info fetch. It is kept so that cancelling the progress dialog and onDestroy can
	 * cancel it, and it is set back to null once a result is shown.
	 */
	TrackInfoTask			trackInfoTask;
	/**
	 * URI compared by isNewBadHtml. When a live item's URI equals it, onPrepareDialog skips the
	 * network fetch and shows the item with empty stream info.
	 */
	volatile String			lastBadHtml;
	/**
	 * True when the playlist comes from the playlist-manager service rather than straight from
	 * resources. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean			playlistExpandable;
	/**
	 * True only on a fresh creation (no saved bundle). Whichever of onServiceConnected or
	 * refreshPlaylistAdapter first sees both the service and the playlist consumes it, so track 0
	 * is started at most once per launch.
	 */
	private boolean			pendingAutoPlay;
	private boolean			retainingInstance;
	
	protected RecyclerView	playlistView;
	protected LinearLayoutManager	layoutManager;
	/**
	 * Menu item that hosts the indeterminate spinner. It is null until onCreateOptionsMenu runs,
	 * and it stays null when the refresh action is removed.
	 */
	private MenuItem		refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
	 * it, and showProgressIndicator and hideProgressIndicator clear it.
	 */
	private boolean			progressPending;
	/**
	 * Keeps the refresh action in the options menu. It is set for expandable playlists and
	 * survives recreation through the bundle.
	 */
	private boolean			needsActionRefresh;
	/**
	 * True while the track-info dialog is meant to be visible. It is cleared by the dialog's OK
	 * and cancel handlers and saved in the bundle.
	 */
	boolean					showingTrackInfo;
	/**
	 * This activity's playlist. It may be replaced by the service's similar playlist on connect,
	 * or by a playlist the manager loaded or expanded.
	 */
	private Playlist		playlist;
	private AudioCacheManager	cacheManager;
	
	// View fields
	private SeekBar			progressBar;
	private TextView		timeView;
	private TextView		trackTitleView;
	private ImageButton		playButton;
	private ImageButton		pauseButton;
	private ImageButton		stopButton;
	
	// Resource id of the app name, looked up in onCreate
	int				appNameResId = -1;

	// Permission-related fields
	private int				pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which track and which sound type are waiting on
	 * a permission answer. A value of -1 means nothing is pending.
	 */
	private int				pendingTrackIndex = -1;
	
	private PlayerType		playerType = PlayerType.STREAM;
	
	/**
	 * Reused by showToast, so repeated taps on the shuffle or repeat indicators replace the
	 * message instead of queuing several toasts.
	 */
	private Toast			toast = null;
	
	// Colors
	private int				primaryColor = -536870913;
	/**
	 * Recomputed by applyThemeColors. The initial values only stand until onCreate calls it.
	 */
	private int				secondaryColor = -536870913;
	
	// Services
	private boolean			serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection callback. Together with
	 * serviceBound, it stops onStart from binding twice and makes onStop unbind even when the
	 * connection never completed.
	 */
	private boolean			serviceStartRequested = false;
	
	// Menu constants
	private boolean			showRingtoneMenu = false;
	/**
	 * These menu switches are fixed here. The ringtone, notification and alarm items are hidden,
	 * and the share item is shown. Both onCreateItemContextMenu and onContextItemSelected check
	 * them, so a disabled action is neither offered nor run.
	 */
	private boolean			showNotificationMenu = false;
	private boolean			showAlarmMenu = false;
	private boolean			showShareMenu = true;
	private boolean			showShareAction = true;
	
	// Misc.
	private boolean			blinkOn = false;

	// Used to post actions to the UI thread
	private final Handler	mainHandler = new Handler();
	
	/**
	 * Display rotation captured in onCreate.
	 */
	private int				lastRotation = -1;
	
	/**
	 * Binding callback for the player service. It shares the track list with the service and runs
	 * the one-time autoplay.
	 */
	private ServiceConnection	playerConnection = new ServiceConnection()
	{
		// Called when audio service is connected
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Unwraps the service instance carried by the binder object. The cast only works when
			// the binder passed in is a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;

			// Update UI
			updateNowPlayingUi();
			
			// After a reconnect to a service that is paused on this same playlist, restart the
			// blinking time display so the paused state stays visible.
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				if ( audioService.getState() == AudioService.PlayerState.Paused )
				{
					if ( blinkTimer != null )
					{
						blinkTimer.start();
					}
				}
			}
			
			// If there's a playlist, send it to the service now
			if ( playlist != null && audioService != null )
			{
				// Three cases follow. If the service holds no tracks, it takes ours. If it holds a
				// similar playlist, we adopt its object so the current index and state are shared.
				// Otherwise the service keeps its own playlist and ours is left untouched.
				Playlist svcPlaylist = audioService.getPlaylist();
				
				if ( svcPlaylist == null || svcPlaylist.size() == 0 )
				{
					// Service has no playlist or an empty one
					audioService.setPlaylist(playlist);
					// The service's player type and autoplay are set the same way wherever this
					// activity hands a playlist over.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				if ( playlist.isSameAs(svcPlaylist) )	// similar playlists?
				{
					// Similar playlists: adopt the service's playlist
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					// Update adapter with service playlist
					PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());

					if ( adapter != null )
					{
						// The adapter must point at the adopted object too; otherwise the rows
						// would show the old playlist's current item.
						adapter.setPlaylist(svcPlaylist);
					}
				}
				
				// If ready, play first track immediately
				if ( pendingAutoPlay )
				{
					// Start track 0 only when the service is stopped, or paused on a different
					// playlist. A service paused on this playlist stays paused. The flag is
					// cleared in either case, so a later refreshPlaylistAdapter does not retry.
					if ( audioService.isStopped() || ( audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()) ) )
					{
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
		
		// Called when audio service is disconnected
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference. Because
			// serviceStartRequested stays true, onStart does not rebind until onStop has reset
			// both flags.
			serviceBound = false;
		}
	};
    
	// Called when cache service is connected
    private ServiceConnection	cacheConnection = new ServiceConnection()
    {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service)
    	{
    		// Once the cache service is reachable, it loads this activity's own cache file before
    		// any cache query.
    		audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
    		cacheBound = true;
    		audioCacheService.loadCache("Radio189198_cache.dat");
    	}
    	
    	@Override
    	public final void onServiceDisconnected(ComponentName name)
    	{
    		cacheBound = false;
			// Also clears cacheManager, although audioCacheService itself keeps its reference.
			cacheManager = null;
    	}
    };
      
    /**
     * Each tick flips the time text between visible and invisible, so it flashes while paused.
     * Callers that stop the timer then force it VISIBLE, because the timer may stop during the
     * invisible phase.
     */
    private BlinkTimer		blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public final void run()
		{
			if ( timeView != null )
			{
				if ( blinkOn )
				{
					timeView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
    });
    
    // Progress updater
    private Runnable		progressUpdater = new Runnable()
    {
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( progressBar != null )
				{
					// A position of -1 means the service has no position. It is shown as 0:00.
					final int	position = audioService.getPosition();
					
					if ( position != -1 )
					{
						progressBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// The runnable reposts itself one second later only while playing, so the loop
					// ends by itself on pause or stop. updateNowPlayingUi restarts it.
					if ( audioService.isPlaying() )
					{
						progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					// Same update without a seek bar. It is posted on timeView instead, which
					// setTimeText has just looked up.
					final int	position = audioService.getPosition();
					
					if ( position != -1 )
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if ( audioService.isPlaying() )
					{
						timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
    };
    
    // AsyncTask to update cache
    final class CacheSyncTask extends AsyncTask
    {
    	/**
    	 * The activity whose playlist and services the task reads. It must be assigned before
    	 * execute, because doInBackground dereferences it without a null check.
    	 */
    	Radio189198     owner;
    
    	//****************************************************************************************
    	@Override
    	protected final Object doInBackground(Object[] noArgs)
    	{
    		// Walks the playlist and reconciles each cache record with reality. It clears the
    		// complete flag when the local file is gone, downloads queued items when auto-download
    		// is on, resets stale PLAYING or STREAMING states to STOPPED, and stamps the service's
    		// current track with its live state. It returns true when any record changed.
    		boolean		needRefresh = false;
    		
    		if ( owner.playlist != null && owner.audioCacheService != null )
    		{
    			final boolean		maintainLocalCopies = CacheSettings.keepCached();
    			final boolean		cacheNewTracks = CacheSettings.autoDownload();
    			
    			if ( owner.audioService != null )
    			{
					// isCurrent only matters when currentPlaylist is also true, because every
					// branch that uses it tests both.
					final boolean	currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem	currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					final int		trackCount = owner.playlist.size();
					
					// The loop stops early once the task is cancelled, which onStop does.
					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						final AudioItem		playlistItem = owner.playlist.getItem(i);
						
						if ( playlistItem != null )
						{
							final String		uri = playlistItem.uri;
							final boolean		isCurrent = playlistItem.matches(currentTrack);
							
							// If already cached, check whether local copy was deleted if not maintained
							if ( owner.audioCacheService.containsItem(uri) )
							{
								final CacheItem		cacheItem = owner.audioCacheService.getItem(uri);
								// localExists defaults to false. With keep-cached off, every
								// cached item is therefore marked incomplete. For example,
								// maintainLocalCopies false and cached true leads to
								// setComplete(uri, false) and a refresh.
								boolean				localExists = false;
								
								if ( cacheItem.cached )
								{
									// Check whether local copy exists
									
									if ( maintainLocalCopies && owner.audioCacheService != null && uri != null && uri.length() > 0 )
									{
										localExists = new File(owner.audioCacheService.getPath(uri)).exists();
									}

									// If local does not exist, mark cache item as having no local copy
									if ( !localExists )
									{
										owner.audioCacheService.setComplete(uri, false);
										
										needRefresh = true;
									}
								}
								
								CacheItem.CacheState	cacheItemState = cacheItem.state;
								
								// A queued item is downloaded only when auto-download is on and
								// the item is cacheable and not a live stream. Live streams have
								// no finite file to fetch.
								if ( cacheNewTracks && cacheItemState == CacheItem.CacheState.QUEUED )
								{
									// Item is in cache state QUEUED - download it
									if ( playlistItem.isCacheable() && !playlistItem.type.isLive() )
									{
										owner.audioCacheService.download(playlistItem.uri, false, false);
									}
								}
								else if ( cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING )
								{
									// Item is in cache state PLAYING or STREAMING, but audio service is no longer playing it
									// Set it to STOPPED
									if ( !currentPlaylist || !isCurrent )
									{
										// The cache still says this item is playing, but the
										// service is on another playlist or another track, so the
										// record is corrected to STOPPED.
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										
										needRefresh = true;
									}
								}
							}
							
							// If audio service has current track, correct its state
							if ( currentPlaylist && isCurrent )
							{
								// For the service's current track, the cache state is made to
								// follow the player: streaming gives STREAMING, playing from file
								// gives PLAYING, and paused gives PAUSED. A stopped player leaves
								// the record as it is.
								if ( owner.audioService.isPlaying() )
								{
									if ( owner.audioService.isStreaming() )
									{
										// Streaming, set it to STREAMING
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										
										needRefresh = true;
									}
									else
									{
										// Playing, set it to PLAYING
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										
										needRefresh = true;
									}
								}
								else if ( owner.audioService.isPaused() )
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									
									needRefresh = true;
								}
							}
						}
					}
    			}
    			else
    			{
					// Cache Service is bound, but no Audio Service
					final int	trackCount = owner.playlist.size();
					
					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						final AudioItem		playlistItem = owner.playlist.getItem(i);
						
						if ( playlistItem != null )
						{
							final String		uri = playlistItem.uri;
							
							if ( owner.audioCacheService.containsItem(uri) )
							{
								final CacheItem		cacheItem = owner.audioCacheService.getItem(uri);
									
								if ( cacheItem.cached )
								{
									// Check whether local copy exists
									boolean		localExists = false;

									if ( maintainLocalCopies && owner.audioCacheService != null && uri != null && uri.length() > 0 )
									{
										localExists = new File(owner.audioCacheService.getPath(uri)).exists();
									}
									
									// If local does not exist, mark cache item as having no local copy
									if ( !localExists )
									{
										owner.audioCacheService.setComplete(uri, false);
										
										needRefresh = true;
									}
								}
							}
						}
					}
    			}
    		}
		
			// Boxed because AsyncTask is used raw here and onPostExecute receives an Object.
			return new Boolean(needRefresh);
		}
		
    	//****************************************************************************************
    	@Override
    	protected final void onCancelled()
    	{
    	}
		
    	//****************************************************************************************
    	@Override
    	protected final void onPostExecute(Object result)
    	{
    		// Runs on the UI thread. The list is redrawn only if the task was not cancelled,
    		// something changed, and the view still exists.
    		Boolean		needRefresh = (Boolean)result;
    		
    		if ( !isCancelled() && needRefresh && owner.playlistView != null )
    		{
    			RecyclerView.Adapter	adapter = owner.playlistView.getAdapter();
    			
    			if ( adapter != null )
    			{
    				adapter.notifyDataSetChanged();
    			}
    		}
    	}
		
    }

	//********************************************************************************************
	//* Overrides
	//********************************************************************************************
	
	@Override
	public String[]	getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource rather than from code.
		return ( getResources().getStringArray(R.array.activity_000_classes) );
	}
	
	//************************************************************************************************
	@Override
	protected boolean	isDetailActivity()
	{
		return ( false );
	}
	
	//******************************************************************************************
	@Override
	protected boolean	isToolbarEnabled()
	{
		return ( true );
	}
	
	//************************************************************************************************
	@Override
	protected boolean	isParentReachable()
	{
		// Whether the up button can reach a parent is answered by the shared parentChecker with
		// the "material" key.
		return ( parentChecker.isReachable(this, "material") );
	}

	//****************************************************************************************
	@Override
	protected String			getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	//****************************************************************************************
	@Override
	protected boolean	getHandleCustomWindowColor()
	{
		return ( false );
	}
	
	//****************************************************************************************
	@Override
	protected void	setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//****************************************************************************************
	@Override
	public void	onCreate(Bundle savedInstanceState)
	{
		// Step order matters. The controls are inflated and the buttons found before state restore
		// calls setTrackTitle, and the RecyclerView and layout manager exist before
		// refreshPlaylistAdapter sets an adapter and scrolls.
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Radio189198_activity_title);

		// Inflate radio controls into the view stub, or hide it
		ViewStub	musicControls = (ViewStub)findViewById(R.id.music_controls);
		
		if ( musicControls != null )
		{
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking a
			// new one from the stub.
			musicControls.setInflatedId(View.NO_ID);

			if ( musicControls.inflate() == null )
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play button
		if ( playButton == null )
		{
			// Each control is looked up only if still null. Play, pause and stop all route to this
			// activity's onClick, which tells them apart by view id.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if ( playButton != null )
		{
			playButton.setOnClickListener(this);
		}
		
		// Pause button
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener(this);
		}
		
		// Stop button
		if ( stopButton == null )
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		if ( stopButton != null )
		{
			stopButton.setOnClickListener(this);
		}
		
		// Set up RecyclerView
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		
		// Row changes never resize the RecyclerView, so layout can skip remeasuring it on adapter
		// updates.
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		playlistView.setLayoutManager(layoutManager);
		
		// Get fallback station name if undefined
		if ( appNameResId == -1 )
		{
			// Resource id for the app name, looked up once. The share actions use it as fallback
			// text when no track can be described.
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		// Get preserved state
		boolean			gettingTrackInfo = false;
		
		// The bundle keys read here must match those written in onSaveInstanceState exactly; a
		// mismatch just yields null, false or 0.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A saved pending item means the activity was recreated mid-fetch. That suppresses the
			// playlist age check below just as an open info dialog does.
			gettingTrackInfo = ( pendingTrackInfoItem != null );
			
			// Also get track info (if any)
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Get status text
			nowPlayingText = savedInstanceState.getString("StatusText");

			if ( nowPlayingText != null )
			{
				setTrackTitle(nowPlayingText);
			}
			
			// Progress indicator state
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Set auto-play
		pendingAutoPlay = ( savedInstanceState == null );

		// Skip loading if Radio189198_PlaylistManager is loading or expanding
		if ( !Radio189198_PlaylistManager.isLoadingOrExpanding(this) )
		{
			// See if we need to expand playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio189198_track_types, R.array.Radio189198_track_files);

			if ( playlistExpandable )
			{
				long	maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				
				// If track info is being shown or obtained, skip age checks on the playlist file
				if ( showingTrackInfo || gettingTrackInfo )
				{
					maxAgeMillis = 0;
				}

				// Needs expanding -- existing playlist will be read and refreshed
				// (Mark flag so we know we have to add action refresh item)
				needsActionRefresh = true;
				
				// Reload playlist if older than a day
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Does not need expanding
				Playlist.PlaylistExpander	expander = new Playlist.PlaylistExpander(this);
				
				// Folder that prefixes asset paths. onPrepareDialog joins it with an item's URI to
				// open the asset.
				expander.folder = "Radio189198/radio_playlist_673157_657151_189198";
				
				Playlist.PlaylistExpander	trackExpander = expander.withResources(this, R.array.Radio189198_track_files, R.array.Radio189198_track_titles, R.array.Radio189198_track_descriptions, R.array.Radio189198_track_types);
				
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.order = getPlaylistMode();
				// Repeat mode comes from preferences with OFF as the default, and shuffle order
				// from getPlaylistMode, so the built playlist reflects the user's last choice.
				trackExpander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				trackExpander.ownerClassName = getClass().getName();
				
				// The playlist is built synchronously here. The service is usually not bound yet,
				// so autoplay in refreshPlaylistAdapter waits and onServiceConnected performs it
				// instead.
				playlist = trackExpander.build();
				
				// Refresh playlist
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// Playlist manager is already loading or expanding the playlist
			
			// On first creation, check whether playlist is expandable
			if ( savedInstanceState == null )
			{
				// Only on first creation. On recreation, playlistExpandable and needsActionRefresh
				// have already come back from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio189198_track_types, R.array.Radio189198_track_files);
				
				needsActionRefresh = playlistExpandable;
			}
			
			// If playlist is still being expanded, set indeterminate progress
			// (If the refresh item does not exist yet, the progressPending flag is set)
			if ( Radio189198_PlaylistManager.isExpanding(this) )
			{
				// If the menu is not built yet, this only sets progressPending, and the spinner
				// appears once onCreateOptionsMenu runs.
				showProgressIndicator();
			}
		}
		
		// Volume Control Streams
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Initialize Ads if enabled
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display 	display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if ( display != null )
		{
			// Rotation is read only if the window manager returns a display.
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColors to take the color from the toolbar theme. onToolbarSwatchReady
		// later calls it again with the swatch text color.
		applyThemeColors(-1);
	}
	
	//********************************************************************************************
	@Override
	public void	onBackPressed()
	{
		super.onBackPressed();
	}
	
	//********************************************************************************************
	@Override
	public boolean	onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false, including the shuffle toggles, are also passed on to
		// super.onOptionsItemSelected.
		boolean			handled = false;
		
	    switch ( item.getItemId() )
	    {
	    	// Refresh info in playlist
	    	case R.id.refresh:
	    		
	    		// Save playlist state before refresh starts
	    		savePlaylistState();
	    		
	    		// Rebuild playlist
	    		requestPlaylistExpand();
	    		
	    		handled = true;
	    		break;
	    		
	    	case R.id.shuffle_mode_on:

	    		// Switch to shuffle mode
	    		setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);

	    		break;
	    		
	    	case R.id.shuffle_mode_off:

	    		// Switch to sequential mode
	    		setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);

	    		break;
	    		
	    	case R.id.repeat_mode_off:

	    		// Switch to repeat OFF mode
	    		if ( playlist != null )
	    		{
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			
	    			handled = true;
	    		}
	    		break;
	    		
	    	case R.id.repeat_mode_single:

	    		// Switch to repeat ONE TRACK mode
	    		if ( playlist != null )
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			
	    			handled = true;
	    		}
	    		break;
	    		
	    	case R.id.repeat_mode_all:

	    		// Switch to repeat ALL TRACKS mode
	    		if ( playlist != null )
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			
	    			handled = true;
	    		}
	    		break;
	    		
	    	case R.id.goto_current_track:
	    		
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    		
	    	case R.id.share:
	    	{
	    		String		shareText = "";

	    		if ( audioService != null && audioService.hasTrack() )
	    		{
		    		String 	nowPlaying = audioService.getTrackTitle();

					// The no_track placeholder is not a real title, so it is not shared.
					if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)) )
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					
					final AudioItem		currentItem = audioService.getCurrentItem();
					
					if ( currentItem != null && currentItem.hasUri() )
					{
						if ( shareText.length() > 0 )
						{
							shareText += " ";
						}
						
						shareText += currentItem.uri;
					}
	    		}
	    		else
	    		{
	    			// A current index of -1 means no track is selected, which leads to the
	    			// app-name fallback.
	    			if ( playlist != null && playlist.getCurrentIndex() != -1 )
	    			{
	    				shareText = describeTrack(playlist.getCurrentItem());
	    			}
	    		}
	    		
				if ( shareText.length() == 0 )
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent	shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				// ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
				startActivity(shareIntent);
				
				handled = true;
	    	}	    		
				
				break;
				
	    	case R.id.stop:

	    		if ( audioService != null )
	    		{
	    			// Send an Intent with the stop action to the service
	    			Intent	stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
	    		}
	    		
	    		handled = true;
	    		break;
	    }
	    
	    return ( handled || super.onOptionsItemSelected(item) );
	}
	
	//****************************************************************************************
	@Override
	public boolean	onCreateOptionsMenu(Menu menu)
	{
		MenuInflater		inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Show the Share item as an action, or remove it
		if ( showShareAction )
		{
			// Get Share menu item
			MenuItem		shareItem = menu.findItem(R.id.share);
			
			if ( shareItem != null )
			{
				// Forces the share item into the toolbar with its own icon, instead of the
				// overflow menu.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if ( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the Share item from the menu
			menu.removeItem(R.id.share);
		}
		
		// Do we need the refresh action
		if ( needsActionRefresh )
		{
			// The reference is kept so showProgressIndicator can swap in a spinner view later. It
			// is set back to null whenever the item is removed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// We might need to start a progress indicator too
			if ( progressPending )
			{
				// Replays a spinner request made before this menu existed, for example from
				// onCreate while the manager is expanding.
				showProgressIndicator();
			}
		}
		else
		{
			// Invalidate reference
			refreshMenuItem = null;
			
			// Remove action refresh
			menu.removeItem(R.id.refresh);
		}
		
		// The shared base-class menu handling runs after this activity's own items are adjusted.
		return ( super.onCreateOptionsMenu(inflater, menu, false) );
	}
	
	//****************************************************************************************
	@Override
	protected Dialog	onCreateDialog(int id)
	{
		Dialog		dialog;
		
		switch ( id )
		{
			// "Track info" dialog
			case DIALOG_TRACK_INFO:
				
				// A managed dialog is built only once, until removeDialog drops it, while
				// onPrepareDialog runs on every showDialog. The view reference kept here is what
				// onPrepareDialog fills each time.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new android.app.AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						// Cleared on both OK and cancel, so a recreated activity does not reopen a
						// dialog the user has closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create();
				break;
				
			// "Getting track info" progress dialog
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog		progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancel running task
						if ( trackInfoTask != null )
						{
							// Cancelling the fetch, clearing the pending item and removing the
							// dialog together mean the next showDialog builds a fresh dialog and
							// starts a new fetch.
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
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
		
		return ( dialog );
	}
	
	//****************************************************************************************
	@Override
	protected void	 onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, this fills in the stored result. For the progress dialog, it starts
		// the fetch, so every showing of the progress dialog launches a new task for
		// pendingTrackInfoItem.
		super.onPrepareDialog(id, dialog);

		// "Track info" dialog (when result has been obtained)
		if ( id == DIALOG_TRACK_INFO )
		{
			// Nothing is filled unless a result is meant to be visible and the view exists.
			if ( showingTrackInfo && trackInfoView != null )
			{
				// Set item info in dialog
				TextView		textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if ( textView != null )
				{
					// An empty or missing title shows the track_has_no_title text rather than a
					// blank line.
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Artist
				View	headingView = trackInfoView.findViewById(R.id.artist_heading);
				View	divider = trackInfoView.findViewById(R.id.artist_line);
				
				// Each field section works the same way. A non-empty value shows its heading,
				// divider and text; an empty one hides all three. For example, trackInfoArtist ""
				// sets all three artist views to GONE.
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.VISIBLE);
					}

					if ( textView != null )
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.GONE);
					}

					if ( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.VISIBLE);
					}

					if ( textView != null )
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.GONE);
					}

					if ( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.VISIBLE);
					}

					if ( textView != null )
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.GONE);
					}

					if ( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.VISIBLE);
					}

					if ( textView != null )
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.GONE);
					}

					if ( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( headingView != null )
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.VISIBLE);
					}

					if ( textView != null )
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore scroll position
						final ScrollView		scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if ( scrollView != null )
						{
							// Posted, so the scroll runs after the dialog has laid out the new
							// description text.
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
					if ( headingView != null )
					{
						headingView.setVisibility(View.GONE);
					}

					if ( divider != null )
					{
						divider.setVisibility(View.GONE);
					}

					if ( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		// "Getting track info" progress dialog
		else if ( id == DIALOG_GETTING_TRACK_INFO )
		{
			// Pending track info item
			AudioItem		item = pendingTrackInfoItem;

			// A null item, for example after a cancel, takes the final branch that closes the
			// dialog.
			if ( item != null )
			{
				// Streams: get Shoutcast info
				if ( item.type.isLive() )
				{
					// Live streams are queried for stream info over the network, unless this URI
					// was already recorded in lastBadHtml.
					if ( isNewBadHtml(item.uri) )
					{
						// Set pending track info item to be the same as specified item
				    	pendingTrackInfoItem = item;
				    	
			    		// Callback object
			    		Radio189198ShoutcastCallback	callback = new Radio189198ShoutcastCallback(this, item);
			    		
			    		ItemInfoTask		task = new ItemInfoTask(callback);
			    		
					    // Set reference to task, so that it can be canceled if needed
			    		trackInfoTask = task;
			    		
		    			task.execute(new String[] { item.uri });
					}
					else
					{
						// With empty info, showTrackInfo shows only the item title and
						// description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Set pending track info item to be the same as specified item
			    	pendingTrackInfoItem = item;

	        		// Callback object
	        		Radio189198TrackInfoDialogListener		callback = new Radio189198TrackInfoDialogListener(this, item);
	        		
	        		// Spawn the task
	        		if ( item.isAsset() )
	        		{
	        			// Asset
	        			AssetInfoTask		task = new AssetInfoTask(callback);

	        			// Set reference to task, so that it can be canceled if needed
	        			trackInfoTask = task;

	        			// Get asset descriptor
						try
						{
			        		String				resourcePath = item.uri;
			        		// Asset items are addressed relative to the playlist folder. For
			        		// example, folder "F" and URI "a.mp3" open the asset "F/a.mp3"; with
			        		// no folder, the URI alone is used.
			        		String				folderPath = playlist.folder;
			        		
			        		// Prefix the playlist folder, if one is specified
			        		if ( folderPath != null && !"".equals(folderPath) )
			        		{
			        			resourcePath = folderPath + "/" + resourcePath;
			        		}
			        		
			    			// openFd throws IOException for a missing asset, which leads to the
			    			// catch block.
			    			task.execute(new AssetFileDescriptor[] { getAssets().openFd(resourcePath) });
						}
						catch ( IOException e )
						{
							// Invalid asset: clear reference to task and dismiss dialog
							e.printStackTrace();

							// The references are cleared before the fallback runnable is posted,
							// so the cancel handler has nothing left to cancel.
							trackInfoTask = null;
			    	    	pendingTrackInfoItem = null;

			        		if ( mainHandler != null )
			        		{
			        			mainHandler.post(new Radio189198ShowTrackInfoRunnable(this, item));
			        		}
						}
	        		}
	        		else
	        		{
	        			// Online resource
	        			RemoteInfoTask		task = new RemoteInfoTask(callback);
	        			
					    // Set reference to task, so that it can be canceled if needed
	        			trackInfoTask = task;
	        			
		    			task.execute(new String[] { item.uri });
	        		}
			    }
			}
	    	else
	    	{
	    		// No track info item: dismiss dialog (deferred until the dialog is attached)
	    		if ( mainHandler != null )
	    		{
	    			// Posted rather than run here, because onPrepareDialog runs before the dialog
	    			// is shown and cannot dismiss it yet.
	    			mainHandler.post(new Radio189198TrackInfoErrorRunnable(this));
	    		}
	    	}
		}
	}
	
	//************************************************************************************************
	@Override
	public boolean	onPrepareOptionsMenu(Menu menu)
	{
		return ( super.onPrepareOptionsMenu(menu) );
	}

	//********************************************************************************************
	//* Interface implementations
	//********************************************************************************************

	//****************************************************************************************
	@Override
	public void	onClick(View view)
	{
		if ( view != null )
		{
	    	final int	viewId = view.getId();

	    	if ( viewId == R.id.play )
	    	{
	    		// Play hands the whole playlist to the service every time, then sends the play
	    		// action with the selected index, or 0 when there is no playlist.
	    		if ( audioService != null )
	    		{
					// Set playlist on audio service
				   	audioService.setPlaylist(playlist);
				   	audioService.playerType = 3;
				   	
					// Start current track
					Intent		playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);
					
					startService(playIntent);
	    		}
	    	}
	    	else if ( viewId == R.id.pause )
	    	{
	    		if ( audioService != null )
	    		{
	    			// Send an Intent with the pause action to the service
					Intent		pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(pauseIntent);
	    		}
	    	}
	    	else if ( viewId == R.id.stop )
	    	{
	    		if ( audioService != null )
	    		{
	    			// Send an Intent with the stop action to the service
	    			Intent	stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					
					startService(stopIntent);
	    		}
	    	}
	    	else if ( viewId == R.id.prev )
	    	{
	    		// When the service is playing this playlist, the service moves tracks. Otherwise
	    		// only the local selection moves and the list is redrawn, with no playback.
	    		if ( isPlayingCurrentPlaylist() )
	    		{
	    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
	    		}
	    		else
	    		{
	    			// Change current item in playlist
	    			if ( playlist != null )
	    			{
	    				playlist.previous();
	    				
	    				RecyclerView.Adapter	adapter = playlistView.getAdapter();
	    				
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    	else if ( viewId == R.id.next )
	    	{
	    		if ( isPlayingCurrentPlaylist() )
	    		{
	    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
	    		}
	    		else
	    		{
	    			// Change current item in playlist
	    			if ( playlist != null )
	    			{
	    				playlist.advance(Playlist.AdvanceReason.MANUAL);
	    				
	    				RecyclerView.Adapter	adapter = playlistView.getAdapter();
	    				
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
	    	// Shuffle/sequential indicator
	    	else if ( viewId == R.id.indicator_shuffle )
	    	{
	    		// Toggles between the two orders based on the stored mode, and names the new state
	    		// in a toast.
	    		if ( getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL )
	    		{
	    			// Set mode and notify
	    			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		}
	    		else
	    		{
	    			// Set mode and notify
	    			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	}
	    	// Repeat indicator
	    	else if ( viewId == R.id.indicator_repeat )
	    	{
	    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current mode
	    		// is read from preferences, not from the playlist.
	    		final Playlist.RepeatMode		repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

	    		switch ( repeatMode )
	    		{
	    			case OFF:

	    				// Set mode
	    				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    				break;

	    			case ONE_TRACK:

	    				// Set mode
	    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    				break;

	    			case ALL_TRACKS:

	    				// Set mode
	    				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    				break;

					default:
		    			break;
	    		}
	    	}
		}
	}

	//********************************************************************************************
	//* Click listeners
	//********************************************************************************************

	//****************************************************************************************
	@Override
	public final void	onItemClick(int position)
	{
		// If an item has been clicked, start playing it
	   	if ( position >= 0 )
		{
			// Start track
	   		playTrackAt(position);
	   	}
	}
	
	//****************************************************************************************
	@Override
	public final void	onCreateItemContextMenu(ContextMenu menu, int selectedIndex)
	{
		// Add context menus to view
		if ( playlist != null && playlist.isValidIndex(selectedIndex))
		{
			// Each item's group id encodes the action, and its item id carries the track index.
			// onContextItemSelected decodes both.
			AudioItem		item = playlist.getItem(selectedIndex);
			
			// Set header title
			if ( item != null )
			{
				menu.setHeaderTitle(item.title);
				// The info entry is offered only when the item exists, so its title can head the
				// menu.
				menu.add(6, selectedIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set ringtone, etc. items
			if ( showRingtoneMenu && isPhone() )
			{
				// The ringtone entry is offered only on devices with telephony; notification and
				// alarm sounds do not need it.
				menu.add(1, selectedIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			if ( showNotificationMenu )
			{
				menu.add(2, selectedIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if ( showAlarmMenu )
			{
				menu.add(3, selectedIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			// Share menu item
			if ( showShareMenu )
			{
				menu.add(4, selectedIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	//****************************************************************************************
	@Override
	public boolean	onContextItemSelected(final MenuItem menuItem)
	{
		boolean			handled = false;
		
		// Item id holds the track index
		final int		index = menuItem.getItemId();
		
		// An item id of -1 carries no track index, so the base class handles it.
		if ( index != -1 )
		{
			handled = true;
			
			switch ( menuItem.getGroupId() )
			{
				// Set as ringtone
				case 1:
					
					if ( showRingtoneMenu )
					{
						// Setting a system sound needs the write-settings right first, then
						// storage access. Without the first, the user is sent to the settings
						// screen and the action resumes in onActivityResult.
						if ( canWriteSettings() )
						{
							runWithStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					break;
					
					// Set as notification sound
				case 2:
					
					if ( showNotificationMenu )
					{
						if ( canWriteSettings() )
						{
							runWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					break;
					
					// Set as alarm sound
				case 3:
					
					if ( showAlarmMenu )
					{
						if ( canWriteSettings() )
						{
							runWithStoragePermission(PERMISSION_REQUEST_ALARM, index);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}
					break;
					
					// Share track
				case 4:
					
					if ( showShareMenu )
					{
						Intent		shareIntent = null;
						
						if ( playlist != null )
						{
							AudioItem		item = playlist.getItem(index);
							
							if ( item != null )
							{
								String		trackString = describeTrack(item);
								
								// Falls back to the app-name sentence if no description text comes
								// back.
								if ( trackString.length() == 0 )
								{
									trackString = getString(R.string.listening_to, AppInfo.getAppName(Radio189198.this, appNameResId));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
									
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackString);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							// No playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if ( shareIntent != null )
						{
							startActivity(shareIntent);
						}
					}
					
					break;
					
					// Track info
				case 6:

					if ( playlist != null )
					{
			    		AudioItem	item = playlist.getItem(index);
						
						if ( item != null )
						{
				    		// Must be set before showDialog, because onPrepareDialog reads this
				    		// field to decide what to fetch.
				    		pendingTrackInfoItem = item;
				    		
					    	// Show "Getting track info..." dialog; the item is checked inside onPrepareDialog
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Delete from cache
				case 19:

					if ( playlist != null )
					{
						AudioItem		item = playlist.getItem(index);
						
						if ( item != null )
						{
							// Cache actions call the bound cache service directly when available;
							// otherwise they send the equivalent intent to AudioCacheService.
							if ( audioCacheService != null )
							{
								// Delete item from cache
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								// Delete item from cache with Intent
								Intent	intent = new Intent("com.zentetix.maro2107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);

								startService(intent);
							}
						}
					}
					break;

				// Cancel pending download
				case 13:

					if ( audioCacheService != null && playlist != null )
					{
						AudioItem		item = playlist.getItem(index);
						
						if ( item != null )
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Download track to cache
				case 12:

					if ( playlist != null )
					{
						AudioItem		item = playlist.getItem(index);
						
						// Only cacheable, non-live items can be downloaded; other items are
						// silently ignored.
						if ( item != null && item.isCacheable() && !item.type.isLive() )
						{
							if ( audioCacheService != null )
							{
								// Add item to cache
								audioCacheService.download(item.uri, false, false);
							}
							else
							{
								// Add item to cache with Intent
								Intent	intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								
								// Load but do not play immediately
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					break;
					
					// Download and play track
				case 11:
					
					if ( playlist != null )
					{
						AudioItem		item = playlist.getItem(index);
						
						if ( item != null && item.isCacheable() && !item.type.isLive() )
						{
							if ( audioCacheService != null )
							{
								// Add item to cache
								audioCacheService.download(item.uri, false, true);
							}
							else
							{
								// Add item to cache with Intent
								Intent	intent = new Intent("com.zentetix.maro2107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								// Load and play immediately
								intent.putExtra("com.zentetix.maro2107.extra.FROM_URI", item.uri);
								intent.putExtra("com.zentetix.maro2107.extra.AUTOPLAY", true);

								startService(intent);
							}
						}
					}
					break;
					
					// Play item from URI
				case 14:
					
					playTrackAt(index);
					break;
					
					// Play item from local file
				case 15:
					
					playTrackAt(index);
					break;
					
					// Pause item
				case 16:

					if ( audioService != null && playlist != null )
					{
						// Pause and stop act only if this index is the current track of the
						// playlist the service is playing. Other rows do nothing.
						final boolean		isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

						// If item is current item, pause the audio service
						if ( isCurrentItem )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Start pausing
							Intent		pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							
							startService(pauseIntent);
						}
					}
					break;
					
					// Stop item
				case 17:
					
					if ( audioService != null && playlist != null )
					{
						final boolean		isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					
						// If item is current item, stop the audio service
						if ( isCurrentItem )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Start stopping
							Intent		stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							
							startService(stopIntent);
						}
					}
					break;
					
					// Stop item and reset its cache entry
				case 18:
					
					if ( audioService != null && playlist != null )
					{
						boolean		needRefresh = false;
						boolean		isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						
						// If item is current item, stop the audio service too
						if ( isCurrentItem )
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							// Stop playback
							audioService.reset();
							
							needRefresh = true;
						}
						
						// In any case, update cache item
						if ( audioCacheService != null )
						{
    						// The cache progress is reset even when the item is not the current
    						// track, as long as the cache service is bound.
    						audioCacheService.setProgress(playlist.getItemUri(index), 0);
    							
    						needRefresh = true;
						}
						
						// Refresh list view
						if ( needRefresh )
						{
							RecyclerView.Adapter	adapter = playlistView.getAdapter();
							
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				default:
					
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return ( handled );
	}
	
	//********************************************************************************************
	//* Callbacks
	//********************************************************************************************

	//****************************************************************************************
	@Override
	public void	onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so a fetch interrupted by recreation can be redone when the
		// progress dialog is restored.
		if ( pendingTrackInfoItem != null )
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is saved only while the info dialog is showing; otherwise
		// trackInfoScrollY keeps its last value.
		if ( showingTrackInfo && trackInfoView != null )
		{
			// Save scroll position
			View			scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save progress indicator state
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsActionRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save status text
		outState.putString("StatusText", nowPlayingText);
	}
	
	//****************************************************************************************
	@Override
	protected void	onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	//****************************************************************************************
	@Override
	protected void	onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists depend on the manager, so only they check what it finished
		// while the activity was stopped.
		if ( playlistExpandable )
		{
			// Reset ads
			AdManager.resume();
			
			// See what the playlist manager has done in the meantime
			PlaylistStatus status = Radio189198_PlaylistManager.readStatus(this);
			
			// An expanded-but-unread playlist triggers another expand request. A saved file is
			// reloaded if younger than one day.
			if ( status == PlaylistStatus.EXPANDED )
			{
	    		// Rebuild playlist
				requestPlaylistExpand();
			}
			else
			if ( status == PlaylistStatus.SAVED )
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	//****************************************************************************************
	@Override
	protected void	onResume()
	{
		super.onResume();
	}
	
	//****************************************************************************************
	@Override
	public Object	onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart in progress; onPause clears the flag again.
		retainingInstance = true;
		
		return ( super.onRetainCustomNonConfigurationInstance() );
	}
	
	//********************************************************************************************
	@Override
	protected void	onPause()
	{
		super.onPause();
		
		// Save playlist state while the activity still exists
		savePlaylistState();
		
		retainingInstance = false;
	}

	//*********************************************************************************************
	@Override
	protected void	onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// Bind to the player service
		if ( !serviceBound && !serviceStartRequested )
		{
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			serviceStartRequested = true;

	    	Intent		intent = new Intent("com.zentetix.maro2107.audio.action.START", null, this, AudioService.class);
	    		
	    	intent.putExtra("com.zentetix.maro2107.extra.PLAYER_TYPE", 3);

			// BIND_AUTO_CREATE creates the service if it is not running, and the START action
			// intent also carries the player type extra.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up receiver (used to receive broadcasts from AudioService)
		if ( audioReceiver == null )
		{
			// All three receivers are registered in onStart and unregistered in onStop, so
			// broadcasts are only handled while the activity is visible. The null checks prevent
			// double registration.
			IntentFilter filter = new IntentFilter("com.zentetix.maro2107.broadcast.STATE_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.POSITION_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.TRACK_CHANGED");
			filter.addAction("com.zentetix.maro2107.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			
			if ( audioReceiver != null )
			{
				registerReceiver(audioReceiver, filter);
			}
		}
		
		// Set up receiver (used to receive broadcasts from SetRingtoneService)
		if ( ringtoneReceiver == null )
		{
			IntentFilter 		filter = new IntentFilter("com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.zentetix.maro2107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			
			if ( ringtoneReceiver != null )
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Set up receiver (used to capture notifications from PlaylistManager)
		if ( playlistReceiver == null )
		{
			IntentFilter 		filter = new IntentFilter("com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			
			if ( playlistReceiver != null )
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Update UI
		updateNowPlayingUi();
	}
	
	//*********************************************************************************************
	@Override
	protected void	onStop()
	{
		super.onStop();

		// Save playlist unless the playlist manager is already saving or expanding it
		if ( playlistExpandable && !Radio189198_PlaylistManager.isSavingOrExpanding(this) )
		{
			// Skipped while the manager is already saving or expanding, to avoid two writes to the
			// same playlist file.
			savePlaylist();
		}

		if ( cacheTask != null )
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from the player service
		if ( serviceBound || serviceStartRequested )
		{
			// Unbinds even if only a start was requested, and resets both flags so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Clear audio receiver
		if ( audioReceiver != null )
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		// Clear services' receivers
		if ( ringtoneReceiver != null )
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clear references to views
		trackTitleView = null;

		progressBar = null;
		
		// Removes any spinner. progressPending is cleared too, so a stale request is not replayed.
		hideProgressIndicator();
	}
	
	//****************************************************************************************
	@Override
	protected void	onDestroy()
	{
		super.onDestroy();
		// Stops the blink callbacks so none run after the activity is gone.
		blinkTimer.stop();

		// Make sure AsyncTask is finished
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// The pending item is dropped as well, so nothing refers to a cancelled fetch.
		pendingTrackInfoItem = null;
		
		// Clear references
		audioService = null;
	}
	
	//****************************************************************************************
	@Override
	protected void	onToolbarSwatchReady(int bgColor, int textColor)
	{
		// Handle window color
		if ( bgColor != -1 )
		{
			// -1 means no swatch. In that case, only the text color is applied, and the controls'
			// background is left unchanged.
			this.swatchColor = bgColor;
			
			// Set color to controls layout
			LinearLayout	musicControls = (LinearLayout)findViewById(R.id.music_controls);
			
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColors(textColor);
	}
	
	//****************************************************************************************
	@Override
	protected void	onUserLeaveHint()
	{
	}
	
	//**********************************************************************************************
	//* Handlers
	//**********************************************************************************************

	//******************************************************************************************************
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	boolean	sendToService;
	        String	action = intent.getAction();
	        
	        if ( "com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
	        {
	    		// Hand the playlist to the service only if it has none or a similar one
				sendToService = (    audioService != null
									 && (    audioService.getPlaylist() == null
										  || audioService.getPlaylist().isSameAs(playlist)	)	);

				Playlist.RepeatMode     repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder   playlistMode = getPlaylistMode();

	    		// Get playlist retrieved from Radio189198_PlaylistManager
	    		Playlist		newPlaylist = Radio189198_PlaylistManager.getCurrentPlaylist();
	    		
	    		// Successful load operation
	    		if ( newPlaylist != null )
	    		{
		    		// Replace playlist
		    		playlist = newPlaylist;
		    		// Repeat and order come from preferences and override whatever the loaded file
		    		// held.
		    		playlist.repeatMode = repeatMode;
		    		playlist.order = playlistMode;
		    		
	    			// Find current track in newly retrieved playlist and sync with the service
	    			syncWithServicePlaylist(playlist);
	    			
	    			refreshPlaylistAdapter();
	    			
	    			// Written back to disk right after loading. The expand branch relies instead
	    			// on the manager's SAVE_AFTER_EXPANDING option.
	    			savePlaylist();

	    			if ( sendToService )
	    			{
	    				// Set playlist on audio service as well, so that index will be correct
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 3;
	    			}

	    			// Update UI
	    			updateNowPlayingUi();

	    			// Set timer to blink
	    			if ( audioService != null && isPlayingCurrentPlaylist() )
	    			{
	    				// If playback is paused on this playlist, blinking resumes after the swap.
	    				if ( audioService.getState() == AudioService.PlayerState.Paused )
	    				{
	    					if ( blinkTimer != null )
	    					{
	    						blinkTimer.start();
	    					}
	    				}
	    			}
	    		}
	        }
	        else if ( "com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
	        {
	        	// Playlist is not readable
	        	
	        	// Launch request to expand playlist
	        	requestPlaylistExpand();
	        }
	        else if ( "com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
	        {
	    		// Hand the playlist to the service only if it has none or a similar one
				sendToService = (    audioService != null
									 && (    audioService.getPlaylist() == null
										  || audioService.getPlaylist().isSameAs(playlist)	)	);

				Playlist.RepeatMode     repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				Playlist.PlaylistOrder   playlistMode = getPlaylistMode();

	    		// Get playlist retrieved from Radio189198_PlaylistManager
	    		Playlist		newPlaylist = Radio189198_PlaylistManager.getCurrentPlaylist();
	    		
	    		// Successful expand operation
	    		if ( newPlaylist != null )
	    		{
		    		// Replace playlist
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.order = playlistMode;
		    		
	    			// Find current track in newly retrieved playlist and sync with the service
	    			syncWithServicePlaylist(playlist);
	    			
	    			refreshPlaylistAdapter();
	    			
	    			if ( sendToService )
	    			{
	    				// Set playlist on audio service as well, so that index will be correct
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 3;
	    			}
	    		}
	    		
	    		// The spinner is hidden even when no playlist came back, so a failed expand does
	    		// not spin forever.
	    		hideProgressIndicator();
	        }
	        else if ( "com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
	        {
	        	// Nothing to do
	        }
	        else if ( "com.zentetix.maro2107.Radio189198.PlaylistManager.broadcast.ERROR".equals(action) )
	        {
	        	// Get status
	        	String		statusString = intent.getStringExtra("com.zentetix.maro2107.PlaylistManager.extra.STATUS");
	        	
	        	if ( statusString != null )
	        	{
	        		// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
	        		// the UI, by hiding the spinner.
	        		switch ( PlaylistStatus.valueOf(statusString) )
	        		{
	        			case ERROR_EXPANDING:
	        				
	        				hideProgressIndicator();
	        				break;
	        				
	        			default:
	        				
	        				break;
	        		}
	        	}
	        }
	    }
	}
	
	//******************************************************************************************************
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String	action = intent.getAction();
	        
	        if ( "com.zentetix.maro2107.SetRingtoneService.RINGTONE_SET".equals(action) )
	        {
        		// Do nothing
	        }
	        else if ( "com.zentetix.maro2107.SetRingtoneService.ERROR".equals(action) )
	        {
        		// Do nothing
	        }
	    }
	}
	
	//******************************************************************************************************
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}
	
	//******************************************************************************************************
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String	action = intent.getAction();
	        
			// Current playlist should be the one currently being played
			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}
			
	        // Update UI
	        if ( "com.zentetix.maro2107.broadcast.STATE_CHANGED".equals(action) )
	        {
	        	// Get state
	        	AudioService.PlayerState	playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.zentetix.maro2107.extra.STATE"));

	        	switch ( playerState )
	        	{
	        		case Playing:
	        			
	        			updateNowPlayingUi();

	        			// Set play/pause visibility
	        			updatePlayPauseButtons(true);
	        			
	        			// Stop blinking
	        			if ( blinkTimer != null && timeView != null )
	    		    	{
	        				// Blinking stops on playing, stopped and preparing, and the text is
	        				// forced visible in case it stopped during the hidden phase.
	        				blinkTimer.stop();
	    		    		timeView.setVisibility(View.VISIBLE);
	    		    	}
	        			break;
	        			
	        		case Stopped:
	        			
	        			// Reset playback seekbar and timer
	        			if ( progressBar == null )
	        			{
	        				// The seek bar may have been cleared in onStop, so it is looked up
	        				// again before being reset.
	        				progressBar = (SeekBar)findViewById(R.id.seekbar);
	        			}
	        			if ( progressBar != null )
	        			{
	        				progressBar.setProgress(0);
	        			}
	        			setTimeText("0:00");

	        			// Set play/pause visibility
	        			updatePlayPauseButtons(false);

	        			// Stop blinking
	        			if ( blinkTimer != null && timeView != null )
	    		    	{
	        				blinkTimer.stop();
	    		    		timeView.setVisibility(View.VISIBLE);
	    		    	}
	        			
        				// Clear track display unless it shows "no track"
	        			if (    nowPlayingText != null
	        				 && !nowPlayingText.equals(getString(R.string.no_track))	)
	        			{
	        				setTrackTitle("");
	        			}
		        		break;
	        			
	        		case Paused:
	        			
	        			// Set play/pause visibility
	        			updatePlayPauseButtons(false);
	        			
	        			// Start blinking
	        			if ( blinkTimer != null )
	    		    	{
        					blinkTimer.start();
	    		    	}
	        			break;
	        			
	        		case Preparing:
	        			
	        			// Display playing track
	        			if ( audioService != null )
		        		{
	        				// While preparing, the title comes straight from the service, so the
	        				// new track is named before playback starts.
	        				setTrackTitle(audioService.getTrackTitle());
		        		}
	        			
	        			// Set play/pause visibility
	        			updatePlayPauseButtons(true);

	        			// Stop blinking
	        			if ( blinkTimer != null && timeView != null )
	    		    	{
	        				blinkTimer.stop();
	    		    		timeView.setVisibility(View.VISIBLE);
	    		    	}
	        			
	        			// Reset seekbar and timer
	        			if ( progressBar != null )
	        			{
	        				progressBar.setProgress(0);
	        			}
	        			setTimeText("0:00");
	        			break;
	        			
	        		default:
	        			
	        			// Do nothing
	        			break;
	        	}
	        	
        		// Notify adapters
        		RecyclerView.Adapter	adapter = playlistView.getAdapter();

        		if ( adapter != null )
        		{
        			adapter.notifyDataSetChanged();
        		}
	        }
	        else if ( "com.zentetix.maro2107.broadcast.POSITION_CHANGED".equals(action) )
	        {
	        	int		position;

        		// The seek position extra defaults to 0 when missing, which shows as the start of
        		// the track.
        		if ( progressBar != null )
        		{
		            // Position changed
		        	position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
		        	
		        	progressBar.setProgress(position);
		        	setTimeText(TimeFormatter.format(position));
        		}
        		else
        		{
		            // Position changed
		        	position = intent.getIntExtra("com.zentetix.maro2107.extra.SEEK_POSITION", 0);
		        	
		        	setTimeText(TimeFormatter.format(position));
        		}
	        }
	        else if ( "com.zentetix.maro2107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
	        {
	        	// Now playing track changed
	        	String		trackTitle = intent.getStringExtra("com.zentetix.maro2107.extra.NOW_PLAYING_TEXT");
	        	
	        	// An empty title becomes the no_track placeholder. A real title that arrives while
	        	// the player is stopped is blanked, unless the placeholder is already showing.
	        	if ( trackTitle == null || trackTitle.length() == 0 )
			 	{
		        	trackTitle = getString(R.string.no_track);
		        }
	        	else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped )
	        	{
	        		// Clear text when stopped, unless it shows "no track"
	        		if (    nowPlayingText != null
	           				 && !nowPlayingText.equals(getString(R.string.no_track))	)
	        		{
		        	   	trackTitle = "";
	        		}
		        }
	        	
    		   	setTrackTitle(trackTitle);
	        }
	        else if ( "com.zentetix.maro2107.broadcast.TRACK_CHANGED".equals(action) )
	        {
	        	// Nothing to do
	        }
	        else if ( "com.zentetix.maro2107.broadcast.ERROR".equals(action) )
	        {
	        	// A service error message replaces the track title; a missing message leaves the
	        	// title unchanged.
	        	String		errorMessage = intent.getStringExtra("com.zentetix.maro2107.extra.ERROR_MESSAGE");
	        	
	        	if ( errorMessage != null )
	        	{
	        		setTrackTitle(errorMessage);
	        	}
	        }
	    }
	}

	//********************************************************************************************
	//* Methods
	//********************************************************************************************

	//******************************************************************************************************
	private void		startPlaylistLoad(long maxAgeMillis)
	{
		// Send a message to the PlaylistManager service
		Intent	intent = new Intent("com.zentetix.maro2107.Radio189198.PlaylistManager.action.LOAD", null, this, Radio189198_PlaylistManager.class);

		// Set parameters
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189198_playlist.json");
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// Issue request
		startService(intent);
	}

	//******************************************************************************************************
	private void		syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Both callers pass the playlist field itself, so the isEqualTo test below compares the
		// service's playlist with the new one. When the service holds a different, dissimilar
		// playlist, the method returns and leaves the service untouched.
		if ( audioService != null && newPlaylist != null )
		{
			// Get currently playing playlist
			Playlist	servicePlaylist = audioService.getPlaylist();

			if ( servicePlaylist != null )
			{
				Playlist.prepare();
				
				if ( !servicePlaylist.isEqualTo(playlist) )
				{
					if ( !servicePlaylist.isSameAs(newPlaylist) )
					{
						return;
					}
					
					// Get current playback track from service playlist
					int		currentIndex = servicePlaylist.getCurrentIndex();

					// If the service's own index no longer points at its current item, that item
					// is searched for in the new list, first as an item and then by URI. For
					// example, a track whose entry moved from index 4 to index 2 is found at 2.
					if (    currentIndex == -1
						 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())	)
					{
						// Look for the service's current item in the new playlist
						AudioItem		currentItem = audioService.getCurrentItem();

						if ( currentItem != null )
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if ( currentIndex == -1 )
							{
								// Look it up by URI
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// Set current track in new playlist
					if ( newPlaylist.isValidIndex(currentIndex) )
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Sync playback state
				newPlaylist.playerState = audioService.getState();
			}

			// Set refreshed playlist on audio service
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Package-level static bridges that let other classes in this package call this activity's
	 * private track-info members.
	 */
	static void showTrackInfo(Radio189198 radio, AudioItem item, ShoutcastInfo info) { radio.showTrackInfo(item, info); }
	static void clearPendingTrackInfoItem(Radio189198 radio) { radio.pendingTrackInfoItem = null; }
	static void clearTrackInfoTask(Radio189198 radio) { radio.trackInfoTask = null; }
	static void resetTrackInfoScrollY(Radio189198 radio) { radio.trackInfoScrollY = 0; }

	//******************************************************************************************************
	private void		showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Set reference to null, so that it can no longer be canceled
		trackInfoTask = null;

    	// Clear pending item
		pendingTrackInfoItem = null;

		// Show track info
		if ( mainHandler != null )
		{
			// Clearing the task and pending item happens at once on the calling thread. The UI
			// work is posted to mainHandler, which belongs to the thread that constructed the
			// activity.
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismiss progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

		    		// Get shoutcast info, if any
		    		if ( info != null && info != ShoutcastInfo.empty() )
		    		{
			    		// If a song title is available, add it to the track title
			    		String		lineSeparator = System.getProperty("line.separator");

			    		// When stream info names a song, it goes two lines under the item title.
			    		// For example, "Station" and "Tune" give "Station", a blank line, then
			    		// "Tune".
			    		if ( info.getSongTitle().length() > 0 )
			    		{
			    			trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			    		}
			    		else
			    		{
			    			trackInfoTitle = item.title;
			    		}

			    		// Get Shoutcast info
			    		trackInfoShoutcast = (    info.online != 0
				    									   ? getString(R.string.metadata_status_online)
				    									   : getString(R.string.metadata_status_offline)	)
				    									   + lineSeparator
				    					        		+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				    					        		+ lineSeparator
				    					        		+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				    					        		+ lineSeparator
				    					        		+ getString(R.string.metadata_max_listeners, info.maxListeners)
				    							        + lineSeparator
				    							        + getString(R.string.metadata_bitrate, info.bitrate);
		    		}
		    		else
		    		{
		    			trackInfoTitle = item.title;
		    			trackInfoShoutcast = "";
		    		}

		    		// Clear artist, album and year
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		
		    		// Get description
		    		trackInfoDescription = item.description;

		    		trackInfoScrollY = 0;
		    		
		    		// Show track info
					showingTrackInfo = true;

	    			// Launch dialog, will run onPrepareDialog again
	    			showDialog(DIALOG_TRACK_INFO);
	       		
	    			isNewBadHtml(item.uri);
				}
			});
		}
	}

	//*****************************************************************************************
	private boolean		isNewBadHtml(String uri)
	{
		// See whether we have a NEW bad html
		return (    uri != null
				 && !uri.equals(lastBadHtml)	);
	}
	
	//*****************************************************************************************
	private void		updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service plays this playlist; otherwise the play button stays
		// visible even while another playlist plays.
		boolean			showPause = (    isPlaying
										  && isPlayingCurrentPlaylist()	);
		
		// Set play/pause visibility
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	//*****************************************************************************************
	private String		describeTrack(AudioItem item)
	{
		// Builds "title (artist, album, year) uri", skipping empty parts, inside the listening_to
		// text. For example, title "Song", artist "A", year "1999" and no URI give "Song (A,
		// 1999)". Without a title, the URI alone is used. With neither, the argument is "".
		String			result = "";
		
		if ( item != null )
		{
			final String		title = item.title;
			
			if ( title != null && title.length() > 0 )
			{
				result = title;
				
				String			artist = item.artist;
				String			album = item.album;
				String			year = item.year;
				boolean			hasArtist = ( artist != null && artist.length() > 0 );
				boolean			hasAlbum = ( album != null && album.length() > 0 );
				boolean			hasYear = ( year != null && year.length() > 0 );
				
				// Add artist/album/year
				if ( hasArtist || hasAlbum || hasYear )
				{
					result += " (";
				
					if ( hasArtist )
					{
						// Artist first
						result += artist;
						
						if ( hasAlbum )
						{
							result += ", " + album;
						}

						if ( hasYear )
						{
							result += ", " + year;
						}
					}
					else if ( hasAlbum )
					{
						// Album second
						result += album;
						
						if ( hasYear )
						{
							result += ", " + year;
						}
					}
					else if ( hasYear )
					{
						// Year third
						result += year;
					}
					
					result += ")";
				}

				// If item is remote, add URL too
				if ( item.hasUri() )
				{
					if ( result.length() > 0 )
					{
						result += " ";
					}
					
					result += item.uri;
				}
			}
			else
			{
				final String		uri = item.uri;

				// If item has a URI but no title, use the URI
				if ( uri != null && uri.length() > 0 )
				{
					result = item.uri;
				}
			}
		}
		
		return ( getString(R.string.listening_to, result) );
	}

	//********************************************************************************************
	private void	showProgressIndicator()
	{
		if ( refreshMenuItem != null )
		{
			// Replaces the refresh icon with a spinner layout. Without the menu item, the request
			// is only recorded in progressPending.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

			// Progress indicator is shown
			progressPending = false;
		}
		else
		{
			// A progress indicator wants to be displayed but the menu item hasn't been created yet
			progressPending = true;
		}
	}
	
	//********************************************************************************************
	private void	hideProgressIndicator()
	{
		if ( refreshMenuItem != null )
		{
			// Passing null restores the item's normal icon.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		// Progress is over
		progressPending = false;
	}
	
	//*******************************************************************************************
	private void	updateNowPlayingUi()
	{
		// If this playlist is playing, update the title and time counter
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			// The title is written only when trackTitleView is null, which holds after onStop or
			// playTrackAt dropped it. The time is always refreshed, and the one-second updater is
			// restarted while playing.
			if ( audioService.hasTrack() )
			{
				if ( trackTitleView == null )
				{
					setTrackTitle(audioService.getTrackTitle());
				}
		    	
				final int	position = audioService.getPosition();
				
				if ( position != -1 )
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
		
				if ( audioService.isPlaying() )
				{
					if ( timeView != null )
					{
						timeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
			else
			{
				// No current track, make sure time is cleared
				setTimeText("0:00");
			}
			
			// Set play/pause visibility
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	//********************************************************************************************
	private void	setTrackTitle(String title)
	{
		// Keeps the text in nowPlayingText for the instance bundle and for the placeholder
		// comparisons in the receivers.
		nowPlayingText = title;
		
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if ( trackTitleView != null )
		{
			trackTitleView.setText(title);
		}
	}
	
	//********************************************************************************************
	private void	setTimeText(String time)
	{
		// Looked up lazily, because onStop does not clear timeView but the controls may not be
		// inflated yet.
		if ( timeView == null )
		{
			timeView = (TextView)findViewById(R.id.time_current);
		}

		if ( timeView != null )
		{
			timeView.setText(time);
		}
	}
	
	//*******************************************************************************************
	private void	playTrackAt(int index)
	{
		// Select track in playlist
		if ( playlist != null )
		{
			// The selection moves even when the service is missing. The item is then read from the
			// adapter, so the index must be valid for the adapter's playlist.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter 	adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem			item = adapter != null ? adapter.getItem(index) : null;

		if ( item != null && audioService != null )
		{
			// Set playlist on audio service
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			// Start playing
			Intent		playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.zentetix.maro2107.extra.TRACK_INDEX", index);
			
			startService(playIntent);

			// Discard title view
			trackTitleView = null;

			if ( !serviceBound )
			{
				// If not bound yet, binding with the same play intent makes onServiceConnected
				// refresh the UI once the service is reachable.
				serviceStartRequested = true;
				
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update UI
				updateNowPlayingUi();
			}
		}
	}
	
	//*******************************************************************************************
	private void	setPlaylistMode(Playlist.PlaylistOrder playlistOrder, String message)
	{
		// Set playlist
		if ( playlist != null )
		{
			// The order is applied to both the local and the service playlist, so it takes effect
			// whether or not they are the same object, and is then persisted.
			playlist.order = playlistOrder;
		}

		Playlist	servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if ( servicePlaylist != null )
		{
			servicePlaylist.order = playlistOrder;
		}

		SharedPreferences 	prefs;
		SharedPreferences.Editor editor;
	
		// Get shared preferences
		prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
	
		if ( prefs != null )
		{
			// Save playlist mode
			editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString(PLAYLIST_MODE, playlistOrder.name());

				// Commit edits
				editor.commit();
			}
		}
		
		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}

	//*******************************************************************************************
	private void	setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set repeat mode on service
		if ( audioService != null )
		{
			// The service is updated through its own setter, while the local playlist field is
			// assigned directly.
			audioService.setRepeatMode(repeatMode);
		}
		
		// Set playlist
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
	
		// Get shared preferences
		prefs = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE);
	
		if ( prefs != null )
		{
			// Save repeat mode
			editor = prefs.edit();

			if ( editor != null )
			{
				editor.putString(REPEAT_MODE, repeatMode.name());

				// Commit edits
				editor.commit();
			}
		}
		
		if ( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}
	
	//********************************************************************************************
	private void	showToast(String message)
	{
		// Show toast with specified message, or reuse current toast
		if ( message != null && message.length() > 0 )
		{
			// The toast is created once with empty text and reused, so a new message replaces the
			// one on screen.
			if ( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if ( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	//********************************************************************************************
	private void	applyThemeColors(int color)
	{
		// With -1, the color comes from the toolbar theme's control color. A theme id of 0 means
		// there is no toolbar theme, and the previous primaryColor is kept.
		if ( color == -1 )
		{
			// No color given: take it from the toolbar theme
			int		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		
			if ( theme != 0 )
			{
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, theme));
			}
		}
		else 
		{
			primaryColor = color;
		}
		
		secondaryColor = primaryColor;
		
		// Blend with the toolbar theme, if there is one
		int		theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		
		if ( theme != 0 )
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.themeFor(this, theme), primaryColor);
		}
		
		// (Re)set colors
		
		// Play button
		ImageView		icon = (ImageView)findViewById(R.id.play);
		
		if ( icon != null )
		{
			// SRC_IN tints the icon's opaque pixels with primaryColor and keeps its shape.
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Pause button
		icon = (ImageView)findViewById(R.id.pause);
		
		if ( icon != null )
		{
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Current track textview
		TextView		textView = (TextView)findViewById(R.id.track_title);
		
		if ( textView != null )
		{
			textView.setTextColor(primaryColor);
		}

		// Current track's time
		textView = (TextView)findViewById(R.id.time_current);
		
		if ( textView != null )
		{
			textView.setTextColor(primaryColor);
		}

		// Stop button
		icon = (ImageView)findViewById(R.id.stop);
		
		if ( icon != null )
		{
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	//********************************************************************************************
	private void		setAsSound(int index, int ringtoneType)
    {
		// First check if SD card is mounted.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
		{
    		if ( playlist != null )
    		{
    			AudioItem	item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    			
    			if ( item != null )
    			{
    				if ( item.type.isLive() )
    				{
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				}
    				else
    				{
    					// Only the ringtone type needs telephony; notification and alarm sounds
    					// are set on any device.
    					if ( isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
    					{
    			    		// Launch service to set selected item as ringtone
    			    		Intent			intent = new Intent(this, SetRingtoneService.class);
    			    		
    			    		// The service gets the item together with the playlist folder, the
    			    		// same folder used to resolve asset paths.
    			    		intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_ITEM", item);
    			    		intent.putExtra("com.zentetix.maro2107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    			    		intent.putExtra("com.zentetix.maro2107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    			    		
    			    		startService(intent);
    					}
    					else
    					{
    						// Unable to set ringtone on a device with no phone
    						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					}
    				}
    			}
    			else
    			{
    	    		// Error: could not get selected item
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else
    		{
    			// Error: no playlist
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		else
		{
    		// Error: SD card absent or error
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
    }
    
	//********************************************************************************************
    private void	savePlaylistState()
    {
		// Nothing is saved before the layout manager exists.
		if ( layoutManager != null )
		{
	    	// Save list position
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	
	    	// Make sure we save 0 if there are no completely visible items
	    	if ( listIndex == RecyclerView.NO_POSITION )
	    	{
	    		listIndex = 0;
	    	}
	
			// getPreferences is the activity's private file, separate from
			// AUDIO_SHARED_PREFERENCES.
			SharedPreferences	prefs = getPreferences(MODE_PRIVATE);
	
			if ( prefs != null )
			{
				SharedPreferences.Editor	editor = prefs.edit();
			
				if ( editor != null )
				{
					editor.putInt(LIST_INDEX, listIndex);
		    		
					if ( playlist != null )
					{
						// Player state and current index are stored only when a playlist exists;
						// the list position is stored regardless.
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
				
		    		editor.commit();
				}
			}
		}
    }

	//********************************************************************************************
    private void	savePlaylist()
    {
    	// Save playlist
   		Intent 		intent = new Intent("com.zentetix.maro2107.Radio189198.PlaylistManager.action.SAVE", null, this, Radio189198_PlaylistManager.class);

    	// Set parameters
   		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189198_playlist.json");

    	// Set playlist
    	Radio189198_PlaylistManager.setCurrentPlaylist(playlist);

    	// Issue request
    	startService(intent);
    }

	//********************************************************************************************
    private void	requestPlaylistExpand()
    {
		// Launch PlaylistManager service to rebuild list
		// It broadcasts PLAYLIST_EXPANDED when finished
		Intent					intent = new Intent("com.zentetix.maro2107.Radio189198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio189198_PlaylistManager.class);
		
		// Set parameters
		Playlist.PlaylistExpander		playlistExpander = new Playlist.PlaylistExpander(this);
		
		playlistExpander.folder = "Radio189198/radio_playlist_673157_657151_189198";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.order = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		playlistExpander.ownerClassName = getClass().getName();

		// The manager gets a base playlist with folder, order and repeat settings, plus the
		// resource array ids to expand from. It broadcasts PLAYLIST_EXPANDED and also saves the
		// result.
		Radio189198_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILES_RES_ID", R.array.Radio189198_track_files);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio189198_track_titles);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio189198_track_descriptions);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio189198_track_types);
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.FILENAME", "Radio189198_playlist.json");
		intent.putExtra("com.zentetix.maro2107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
    	// Issue request
    	startService(intent);
    	
    	// Show indeterminate progress
    	showProgressIndicator();
    }

	//********************************************************************************************
    private void	refreshPlaylistAdapter()
    {
    	if ( playlistView != null )
    	{
			// The adapter is created once; later calls only swap its playlist.
			if ( playlistView.getAdapter() == null )
			{
				// Create adapter
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio189198));
			}
			else
			{
		        // Notify adapter of change in contents
		        PlaylistAdapter 		adapter = (PlaylistAdapter)playlistView.getAdapter();

		        if ( adapter != null )
		        {
					adapter.setPlaylist(playlist);
		        }
			}

			// Restore list position
			SharedPreferences 	prefs = getPreferences(MODE_PRIVATE);

			if ( prefs != null )
			{
				// Scrolls back to the saved first visible row, defaulting to 0 when none was
				// saved.
				int		savedListPosition = prefs.getInt(LIST_INDEX, 0);

				if ( layoutManager != null )
				{
					layoutManager.scrollToPosition(savedListPosition);
				}
			}

			// On first start, play the first track if the service is stopped, or paused on another playlist
			if ( pendingAutoPlay && playlist != null && audioService != null )
			{
				boolean			currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				
	    		// Same autoplay rule as onServiceConnected: start track 0 if the service is
	    		// stopped, or paused on another playlist. The flag is cleared whether or not play
	    		// starts.
	    		if (    audioService.isStopped()
	    			 || (    audioService.isPaused()
	    				  && !currentPlaylist	)	)
				{
					// Start audio stream
					playTrackAt(0);
				}
				
				pendingAutoPlay = false;
			}
    	}
    }

	//********************************************************************************************
    private Playlist.PlaylistOrder		getPlaylistMode()
    {
    	// The stored preference wins, then the local playlist's order, then the service's, and
    	// SEQUENTIAL last.
    	String saved = getSharedPreferences(AUDIO_SHARED_PREFERENCES, MODE_PRIVATE).getString(PLAYLIST_MODE, null);
    	Playlist.PlaylistOrder		playlistMode = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
    	
    	if ( playlistMode == null )
		{
			if ( playlist != null )
			{
				playlistMode = playlist.order;
			}
			else if ( audioService != null )
			{
				playlistMode = audioService.getPlaylistOrder();
			}
			else
			{
				playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
    	
    	return ( playlistMode );
    }
    
	//*******************************************************************************************
	final private String	ringtoneTypeName(int ringtoneType)
	{
		// Maps the three RingtoneManager types to display text for toasts. Any other value throws
		// IllegalArgumentException.
		String		type;
		
		// Set text appropriate for the specified ringtone
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				
		    	type = getString(R.string.ringtone);
		    	break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				
		    	type = getString(R.string.notification_sound);
		    	break;
				
			case RingtoneManager.TYPE_ALARM:
				
		    	type = getString(R.string.alarm_sound);
		    	break;
				
			default:
				
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	
		return ( type );
	}
	
	//*******************************************************************************************
	private boolean		canWriteSettings()
	{
		// Before API level M, the permission is granted at install time, so this returns true
		// there.
		boolean			canWriteSettings = true;
		
		// Write settings is granted implicitly before Marshmallow;
		// value can only be false for Marshmallow and higher
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    	{
    		canWriteSettings = Settings.System.canWrite(this);
    	}
    	
    	return ( canWriteSettings );
	}
	
	//*******************************************************************************************
	private boolean		isPhone()
	{
		// True unless the telephony manager reports no phone
		final TelephonyManager	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing telephony manager is treated as a phone; only an explicit PHONE_TYPE_NONE
		// rules it out.
		return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}
	
	//*******************************************************************************************
	private void		requestWriteSettingsPermission(final int requestCode, final int selectedIndex)
	{
		// Save pending request
		pendingRequestCode = requestCode;
		pendingTrackIndex = selectedIndex;

		// Show explanation
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
            @Override 
			public void onClick(DialogInterface dialog, int which)
            {
                switch ( which )
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                    	// Fire off an intent to deal with changing settings
            			Intent 		intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    	// Opens the write-settings page for this app's own package.
                    	intent.setData(Uri.parse("package:com.zentetix.maro2107"));
            			startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);

			            break;
                    }
			            
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                    	// Clear pending request
                		pendingRequestCode = -1;
                		pendingTrackIndex = -1;

			            break;
                }
            }                       
		}, new DialogInterface.OnCancelListener()
		{
	        @Override
	        public void onCancel(DialogInterface dialog)
	        {
	        	// Clear pending request
	    		pendingRequestCode = -1;
	    		pendingTrackIndex = -1;
	        }                       
		});
	}

	//*******************************************************************************************
	@Override
	public void		onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_RINGTONE:
				
				// Check if request was granted
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case PERMISSION_REQUEST_NOTIFICATION:
				
				// Check if request was granted
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case PERMISSION_REQUEST_ALARM:
				
				// Check if request was granted
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			default:
				
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Clear pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	//****************************************************************************************
	@Override
	protected void 	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check for settings response
		if ( requestCode == REQUEST_CHANGE_SETTINGS )
		{
			// The settings screen reports no result of its own, so the permission is checked again
			// here.
			if ( canWriteSettings() )
			{
				// Complete pending operation, if any
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					// Continues to the storage permission step with the action saved before
					// leaving.
					runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Clear pending operation
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//*******************************************************************************************
	private void		runWithStoragePermission(final int requestCode, final int selectedIndex)
	{
		// Save pending request
		pendingRequestCode = requestCode;
		// Saved before any dialog or request, so the rationale dialog and
		// onRequestPermissionsResult know which track and sound type to use.
		pendingTrackIndex = selectedIndex;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// Explain first if the user denied this request before
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				// Ask user to allow storage access permission (reply arrives in "onRequestPermissionsResult")
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
		            @Override 
					public void onClick(DialogInterface dialog, int which)
		            {
		                switch ( which )
		                {
		                    case DialogInterface.BUTTON_POSITIVE:
		                    	
				            	ActivityCompat.requestPermissions(Radio189198.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
		                    	
		                    	break;
		                    	
		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
		                    	
		                    	// Clear pending request
		                		pendingRequestCode = -1;
		                		pendingTrackIndex = -1;
		                		
		                		break;
		                }
		            }                       
				}, new DialogInterface.OnCancelListener()
				{
			        @Override
			        public void onCancel(DialogInterface dialog)
			        {
			        	// Clear pending request
	            		pendingRequestCode = -1;
	            		pendingTrackIndex = -1;
			        }                       
				});
			}
			else
			{
				// Ask user to allow storage access permission (reply arrives in "onRequestPermissionsResult")
		    	ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Set ringtone, etc. now
		    switch ( requestCode )
		    {
		    	case PERMISSION_REQUEST_RINGTONE:
		    		setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
		    		break;
		    	case PERMISSION_REQUEST_NOTIFICATION:
		    		setAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		    	case PERMISSION_REQUEST_ALARM:
		    		setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
		    		break;
		    	default:
		    		break;
		    }
		    
			// Clear pending operation
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	//*******************************************************************************************
    private boolean		isPlayingCurrentPlaylist()
    {
    	// True only when both exist and the service's playlist is similar to the one shown here.
    	// Many UI updates use this as their gate.
    	return ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) );
    }
    
	//*******************************************************************************************
    private void		showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
   		// Show dialog
		(new android.app.AlertDialog.Builder(this))
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
    }
    
}
