package com.gardaria.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist on a MediaPlayer. The screen binds it to read its state and
 * sends it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports back through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.gardaria.songs.lasthits.audio.action.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	public static final String BROADCAST_STATE_CHANGED = "com.gardaria.songs.lasthits.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.gardaria.songs.lasthits.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gardaria.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.gardaria.songs.lasthits.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.gardaria.songs.lasthits.broadcast.ERROR";

	public static final String EXTRA_STATE = "com.gardaria.songs.lasthits.extra.STATE";
	public static final String EXTRA_PLAYER_TYPE = "com.gardaria.songs.lasthits.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_POSITION = "com.gardaria.songs.lasthits.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.gardaria.songs.lasthits.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.gardaria.songs.lasthits.extra.ERROR_MESSAGE";
	public static final String EXTRA_TRACK_INDEX = "com.gardaria.songs.lasthits.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = "com.gardaria.songs.lasthits.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.gardaria.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = "com.gardaria.songs.lasthits.extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.gardaria.songs.lasthits.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The cache file the screen makes current; a remote file cached there plays from its file.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The running player, for the playlist manager's static hand-overs.
	 */
	private static AudioService instance;

	/**
	 * Where a track starts once prepared, when auto-resume is on.
	 */
	public int resumePosition;
	private boolean autoResume;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;

	/**
	 * A play request waiting for the playlist manager to hand over the playlist with this id.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (managerReceiver != null)
			broadcastManager.unregisterReceiver(managerReceiver);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (id != null && (playlist == null || !id.equals(playlist.id)))
				requestPlaylist(intent, id, index);
			else
				play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null)
				advance(playlist.next(Playlist.AdvanceMode.MANUAL));
		}
		return START_NOT_STICKY;
	}

	/**
	 * The play request names a playlist this player does not hold: the load intent asks the
	 * manager for it, and the track plays once the manager hands it over. A manager error drops
	 * the request.
	 */
	private void requestPlaylist(final Intent intent, final String id, final int index) {
		pendingPlaylistId = id;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerReceiver == null && prefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent i) {
					if (pendingPlaylistId != null) {
						pendingPlaylistId = null;
						broadcastError(pendingTitle);
					}
				}
			};
			final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent != null)
				loadIntent.send();
		} catch (final PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			broadcastError(pendingTitle);
		}
	}

	/**
	 * Called by the playlist manager, on its own thread, when it has loaded a playlist.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		handOver(p);
	}

	/**
	 * Called by the playlist manager, on its own thread, when it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(final Playlist p) {
		handOver(p);
	}

	private static void handOver(final Playlist p) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService s = instance;
				if (s != null && p != null && p.id != null && p.id.equals(s.pendingPlaylistId)
						&& p.isValidIndex(s.pendingIndex)) {
					s.pendingPlaylistId = null;
					s.setPlaylist(p);
					s.play(s.pendingIndex);
				}
			}
		});
	}

	/**
	 * Plays the track the playlist moved to, or stops when it did not move (OFF after the last).
	 */
	private void advance(final boolean moved) {
		if (moved)
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	/**
	 * Plays the track at index. The track already loaded is resumed when paused and left alone
	 * while playing or preparing.
	 */
	private void play(final int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		final AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		if (player != null && AudioItem.isSame(item, currentItem)) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		releasePlayer();
		currentItem = item;
		pendingPlaylistId = null;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				streaming = false;
				final String folder = playlist.folder;
				final AssetFileDescriptor fd = getAssets().openFd(
						folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				final String cached = getCachedFile(item);
				streaming = cached == null;
				player.setDataSource(cached != null ? cached : item.uri);
			}
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			setState(PlayerState.Preparing);
			broadcastNowPlayingText();
			player.prepareAsync();
		} catch (final Exception e) {
			fail();
		}
	}

	/**
	 * The cached file of a remote file, or null when the audio cache holds none.
	 */
	private static String getCachedFile(final AudioItem item) {
		final AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
		if (map == null || !item.isCacheable() || !map.isCached(item.uri))
			return null;
		final String path = map.getFilePath(item.uri);
		return path != null && new File(path).exists() ? path : null;
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		if (state != PlayerState.Stopped)
			setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The track cannot play: the player stops and the error names the track.
	 */
	private void fail() {
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastError(getNowPlayingText());
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		if (autoResume && resumePosition > 0)
			mp.seekTo(resumePosition);
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * At a track's end the playlist picks the next track by its repeat and shuffle modes.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		releasePlayer();
		if (playlist != null)
			advance(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
		else
			stop();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		fail();
		return true;
	}

	private void setState(final PlayerState s) {
		state = s;
		if (playlist != null)
			playlist.playerState = s;
		final Intent i = new Intent(BROADCAST_STATE_CHANGED);
		i.putExtra(EXTRA_STATE, s.name());
		i.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(i);
	}

	private void broadcastNowPlayingText() {
		final Intent i = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		i.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(i);
	}

	private void broadcastError(final String title) {
		final Intent i = new Intent(BROADCAST_ERROR);
		i.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title != null ? title : ""));
		broadcast(i);
	}

	private void broadcast(final Intent i) {
		i.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(i);
	}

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

	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * True while the track plays from the network, false for an asset or a cached file.
	 */
	public boolean isStreaming() {
		return player != null && streaming;
	}

	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (!isPrepared())
			return;
		player.seekTo(position);
		final Intent i = new Intent(BROADCAST_POSITION_CHANGED);
		i.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(i);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist p) {
		playlist = p;
		if (p != null)
			p.playerState = state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The title of the current track (its uri when it has none), or "".
	 */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title
				: currentItem.uri != null ? currentItem.uri : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoResume(final boolean on) {
		autoResume = on;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
