/*
 * Owns at most one MediaPlayer at a time and a shared Playlist whose current index chooses the
 * item to play. Start intents and binder calls lead to play, pause, move and stopPlayback; prepare
 * releases the old player, broadcasts TRACK_CHANGED and prepares a new one asynchronously, and
 * onPrepared starts it only if the state is still Preparing. Every state change goes through
 * setState, which mirrors the state into the playlist and broadcasts STATE_CHANGED, and failures
 * go through error, which also broadcasts ERROR.
 */
package com.zentetix.maro2107;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of a playlist. The Radio activities bind to it, hand it their playlist and send
 * it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it broadcasts its state changes back.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The playback state, broadcast by name as extra STATE. */
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.zentetix.maro2107.audio.action.";

	private static final String EXTRA = "com.zentetix.maro2107.extra.";

	private static final String BROADCAST = "com.zentetix.maro2107.broadcast.";

	/** The kind of player the callers run (3 = radio), echoed as extra PLAYER_TYPE. */
	public int playerType;

	private volatile PlayerState state = PlayerState.Stopped;

	private volatile Playlist playlist;

	private volatile AudioItem currentItem;

	private MediaPlayer player;

	/**
	 * True only between onPrepared and the next release; getPosition and play check it before
	 * relying on the player.
	 */
	private boolean prepared;

	/**
	 * When set, handing a non-empty playlist to a stopped service starts playback at once.
	 */
	private boolean autoPlay;

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = currentItem;
		// True for every item that is not an asset, FILE items included, in every state but
		// Stopped.
		return state != PlayerState.Stopped && item != null && !item.isAsset();
	}

	public String getTrackTitle() {
		AudioItem item = currentItem;
		if (item == null) {
			return getString(R.string.no_track);
		}
		// An untitled item shows its URI instead.
		return item.title.length() > 0 ? item.title : item.uri;
	}

	public AudioItem getCurrentItem() {
		AudioItem item = currentItem;
		return item != null ? item : AudioItem.empty();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		Playlist held = playlist;
		// Playback stops only when a held playlist is replaced by null or by one that is not
		// isSameAs it while not stopped; handing over the same playlist again keeps the track
		// playing and just swaps the object.
		if (held != null && state != PlayerState.Stopped && (p == null || !held.isSameAs(p))) {
			stopPlayback();
		}
		playlist = p;
		if (p != null) {
			// The new playlist gets the current state so its playerState matches the service from
			// the start.
			p.playerState = state;
			if (autoPlay && state == PlayerState.Stopped && p.size() > 0) {
				// -1 asks for no particular index: play keeps the current index, or uses 0 when
				// there is none.
				play(-1);
			}
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode m) {
		Playlist held = playlist;
		if (held != null) {
			held.repeatMode = m;
		}
	}

	public Playlist.PlaylistOrder getPlaylistOrder() {
		Playlist held = playlist;
		return held != null ? held.order : Playlist.PlaylistOrder.SEQUENTIAL;
	}

	public int getPosition() {
		// -1 while no player is prepared.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void reset() {
		stopPlayback();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
				// PLAYER_TYPE is taken only when present, so a PLAY without it keeps the earlier
				// value.
				playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			}
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			// STOP releases the player and ends the service; PAUSE keeps the service and its
			// player.
			stopPlayback();
			stopSelf();
		} else if (getNextAction().equals(action)) {
			move(true);
		} else if (getPreviousAction().equals(action)) {
			move(false);
		}
		// If the system kills the service, it is not recreated until another start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopPlayback();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Set even when the user paused during preparation, so a later play can start the player
		// straight away.
		prepared = true;
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
			Intent i = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
			i.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
			sendBroadcast(i);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK prepares the same item again; OFF stops after the last index; otherwise the
		// playlist advances and its new current item is prepared. With OFF and 3 items, finishing
		// index 1 plays index 2, and finishing index 2 stops.
		Playlist held = playlist;
		if (held.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			prepare(currentItem);
		} else if (held.repeatMode == Playlist.RepeatMode.OFF
				&& held.getCurrentIndex() == held.size() - 1) {
			stopPlayback();
		} else {
			held.advance(Playlist.AdvanceReason.MANUAL);
			prepare(held.getItem(held.getCurrentIndex()));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("MediaPlayer error " + what + "/" + extra);
		return true;
	}

	private void play(int index) {
		Playlist held = playlist;
		if (held == null || held.size() == 0) {
			error(getString(R.string.error_no_playlist));
			return;
		}
		// An out-of-range index, -1 included, keeps the current index, and a playlist with no
		// current index starts at 0; with 5 items, index 7 plays the current one.
		if (index >= 0 && index < held.size()) {
			held.setCurrentIndex(index);
		} else if (held.getCurrentIndex() == -1) {
			held.setCurrentIndex(0);
		}
		AudioItem item = held.getItem(held.getCurrentIndex());
		// A different item, compared on all fields, is prepared from scratch. The same item
		// resumes when paused and prepared, or goes back to Preparing when paused before
		// onPrepared, so onPrepared will start it. The same item while playing or preparing is
		// left alone.
		if (!item.equals(currentItem)) {
			prepare(item);
		} else if (state == PlayerState.Paused && prepared) {
			player.start();
			setState(PlayerState.Playing);
		} else if (state == PlayerState.Paused) {
			setState(PlayerState.Preparing);
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
			// Sent after pausing so receivers get the position where playback stopped.
			Intent i = newBroadcast("POSITION_CHANGED");
			i.putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition());
			sendBroadcast(i);
		} else if (state == PlayerState.Preparing) {
			setState(PlayerState.Paused);
		}
	}

	private void move(boolean next) {
		Playlist held = playlist;
		if (held == null || held.size() == 0) {
			error(getString(R.string.error_no_playlist));
			return;
		}
		if (next) {
			held.advance(Playlist.AdvanceReason.MANUAL);
		} else {
			held.previous();
		}
		// While stopped, NEXT and PREVIOUS only move the index, and the new item plays on the next
		// PLAY.
		if (state != PlayerState.Stopped) {
			prepare(held.getItem(held.getCurrentIndex()));
		}
	}

	private void prepare(AudioItem item) {
		// The old player is released before a new one is made, so only one exists; TRACK_CHANGED
		// goes out before loading, so it is sent even when loading then fails.
		release();
		currentItem = item;
		setState(PlayerState.Preparing);
		Intent i = newBroadcast("TRACK_CHANGED");
		i.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		sendBroadcast(i);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset items are opened under the playlist's folder in assets/, or at the assets
				// root when the folder is null or empty; folder "music" and uri "a.mp3" open
				// music/a.mp3.
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor as soon as setDataSource
					// returns.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any IO or runtime failure goes through error, which releases the new player and
			// reports Stopped.
			error(e.getMessage());
		}
	}

	private void stopPlayback() {
		// Nothing is broadcast when already stopped.
		if (state != PlayerState.Stopped) {
			release();
			currentItem = null;
			setState(PlayerState.Stopped);
		}
	}

	private void error(String message) {
		// Unlike stopPlayback, this sets and broadcasts Stopped even when already stopped, and
		// then broadcasts ERROR with the message.
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		Intent i = newBroadcast("ERROR");
		i.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(i);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared even when there is no player, so it is always false while player is null.
		prepared = false;
	}

	private void setState(PlayerState newState) {
		state = newState;
		Playlist held = playlist;
		if (held != null) {
			held.playerState = newState;
		}
		Intent i = newBroadcast("STATE_CHANGED");
		i.putExtra(EXTRA + "STATE", newState.name());
		i.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(i);
	}

	private Intent newBroadcast(String action) {
		Intent i = new Intent();
		i.setAction(BROADCAST + action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		return i;
	}
}
