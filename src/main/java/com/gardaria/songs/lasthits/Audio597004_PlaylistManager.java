/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with LocalBroadcastManager intents. Every step records a PlaylistStatus
 * in the status field and in private shared preferences, so the static isLoading, isExpanding and
 * isSavingOrExpanding checks can read progress from other components. The static currentPlaylist
 * links the actions: a successful load or expand sets it, and expand and save take it as input.
 * Cancel is handled on the main thread in onStartCommand by flagging the running cache or
 * expander, which the worker checks after each step.
 */
package com.gardaria.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.gardaria.songs.lasthits.Playlist.PlaylistCache;
import com.gardaria.songs.lasthits.Playlist.PlaylistCache.PlaylistCacheState;
import com.gardaria.songs.lasthits.Playlist.PlaylistExpander;
import com.gardaria.songs.lasthits.Playlist.PlaylistExpander.ContentMode;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local
 * broadcasts.
 */
public class Audio597004_PlaylistManager extends IntentService {
	/**
	 * Built from getPrefix, so broadcast actions sit under the Audio597004 class name.
	 */
	private static final String BROADCAST_PREFIX = Audio597004_PlaylistManager.getPrefix() + "broadcast.";

	/**
	 * volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread; each holds only the latest operation.
	 */
	private volatile PlaylistCache playlistCache;
	private volatile PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND requests
	 * handled by this instance report a cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast;
	 * static readers use the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a service instance and is visible to the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio597004_PlaylistManager() {
		super("Audio597004_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist saved in
	 * the given file, whatever its age.
	 */
	static Intent createLoadIntent(
			final Context ctx,
			final String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, unlike the positive default used
		// when the extra is missing.
		final Intent i = new Intent(ACTION_LOAD, null, ctx, Audio597004_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable. On cancel the status is
	 * left unchanged; a FAILED cache state sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis) {
		// Replaced on each load so that a cancel reaches the cache in use.
		playlistCache = new PlaylistCache();
		Playlist playlist = null;
		if (playlistCache != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistCache.load(this, filename);
				if (playlistCache.state == PlaylistCacheState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns null without setting a status, leaving onHandleIntent
				// to report CANCELLED_LOADING.
				if (playlistCache.isCancelled() ||
						playlistCache.state == PlaylistCacheState.FAILED)
					return null;
				// Age is measured from the time taken before loading; a negative age, a timestamp
				// in the future, is also stale. Example: maxAge 1000 and a file saved 1500 ms
				// earlier give STALE.
				final long age = now - playlistCache.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService receives the playlist before onHandleIntent publishes it as
				// currentPlaylist and broadcasts it.
				playlist = new Playlist(playlistCache, this, (byte) 0);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus getStatus(
			final ContextWrapper ctx) {
		final SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws for a stored string that matches no constant.
		return p != null && p.contains(PREF_STATUS) ? PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}

	public static String getPrefix() {
		return Audio597004.class.getName() + ".PlaylistManager.";
	}

	
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(
			final Playlist playlist,
			final String filename) {
		// Null or empty input is rejected before the cache is touched, and ERROR_SAVING is
		// broadcast with the given filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistCache = new PlaylistCache(playlist);
		if (playlistCache == null)
			return;
		try {
			playlistCache.state = PlaylistCacheState.SAVING;
			DataOutputStream s = null;
			// The inner catch marks the cache FAILED and rethrows so the outer catch sets the
			// status and broadcasts; the finally closes the stream even if flush throws.
			try {
				// MODE_PRIVATE replaces any existing file of that name in the app's files
				// directory.
				s = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistCache.write(s);
				playlistCache.state = PlaylistCacheState.DONE;
			} catch (final IOException e) {
				playlistCache.state = PlaylistCacheState.FAILED;
				throw e;
			} finally {
				if (s != null) {
					try {
						s.flush();
					} finally {
						s.close();
					}
				}
			}
			// Reached only after flush and close succeed, since their errors also go to the outer
			// catch.
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p == null)
			return;
		final SharedPreferences.Editor e = p.edit();
		if (e == null)
			return;
		e.putString(PREF_STATUS, s.name());
		// commit writes synchronously on this worker thread, so the status is stored when it
		// returns.
		e.commit();
	}

	private void broadcastError(
			final String filename,
			final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, telling receivers which step failed.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(
			final ContextWrapper ctx) {
		final PlaylistStatus currentStatus = getStatus(ctx);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(
			final ContextWrapper ctx) {
		final PlaylistStatus currentStatus = getStatus(ctx);
		// EXPANDING counts as loading here.
		return currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
			final ContextWrapper ctx) {
		final PlaylistStatus currentStatus = getStatus(ctx);
		return currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every branch that reports a result broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A cache still loading or saving is marked CANCELLED, unless the status is SAVING; a
		// pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistCache != null &&
				(playlistCache.state == PlaylistCacheState.LOADING ||
				 playlistCache.state == PlaylistCacheState.SAVING))
			playlistCache.state = PlaylistCacheState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.state == ContentMode.PENDING ||
				 playlistExpander.state == ContentMode.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(
			final Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first so isLoading is true while the file is read.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives a positive default, so the age check applies; createLoadIntent
			// passes 0 to skip it.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because cancel arrives on the main thread; an expander from an
			// earlier EXPAND counts too if it was cancelled.
			if (cancelled ||
					(playlistCache != null && playlistCache.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// currentPlaylist is set before the broadcast so receivers can read it through
			// getCurrentPlaylist.
			if (playlist != null) {
				final Intent p = new Intent();
				p.setAction(BROADCAST_PLAYLIST_LOADED);
				p.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				p.putExtra(EXTRA_FILENAME, filename);
				p.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(p);
				return;
			}

			// Without a cancel, a null playlist leaves status at NOT_FOUND, STALE or
			// ERROR_LOADING, and the status extra says which.
			final Intent p = new Intent();
			p.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			p.addCategory(Intent.CATEGORY_DEFAULT);
			p.putExtra(EXTRA_STATUS, status.name());
			p.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(p);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist last loaded or expanded; with none, the request fails at once.
			final Playlist parentPlaylist = currentPlaylist;
			if (parentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String parentId = parentPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes here and is
			// rejected by savePlaylist.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			// The do/while(false) lets each break jump to the checks below with newPlaylist still
			// null.
			do {
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentId);
					return;
				}
				if (parentPlaylist == null)
					break;
				final Resources res = getResources();
				if (res == null)
					break;
				// Stored in the field so a CANCEL intent can reach the expander while it builds.
				playlistExpander = new PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
				if (playlistExpander == null)
					break;
				final String [] streamUris = res.getStringArray(filesResId);
				final String [] trackTitles = res.getStringArray(titlesResId);
				final String [] trackDescriptions = res.getStringArray(descriptionsResId);
				final String [] trackTypes = res.getStringArray(trackTypesResId);
				// Metadata is copied from the parent playlist; only the tracks come from the four
				// resource arrays, passed in matching order.
				playlistExpander.description = parentPlaylist.description;
				playlistExpander.source = parentPlaylist.source;
				playlistExpander.genre = parentPlaylist.genre;
				playlistExpander.coverUri = parentPlaylist.coverUri;
				newPlaylist = playlistExpander.addTracks(streamUris, trackTitles, trackDescriptions, trackTypes).build();
			} while (false);

			// Cancellation is tested before the result, so a playlist built just before a cancel
			// is dropped.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentId);
				return;
			}

			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then currentPlaylist is replaced so a following SAVE
				// or EXPAND uses the expanded list.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					final Intent p = new Intent();
					p.setAction(BROADCAST_PLAYLIST_EXPANDED);
					p.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					p.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(p);
				}
				// The save runs on this same thread, so its SAVED or error broadcast follows the
				// EXPANDED one.
				if (save) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename gives
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// don't need to do anything, already handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(
			final Intent intent,
			final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so cancel takes effect while
			// onHandleIntent is busy; the CANCEL intent is still queued and does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistCache != null)
					playlistCache.state = PlaylistCacheState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Passing the intent on lets IntentService queue it for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Name of the shared preferences that store the status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Load a previously saved playlist.
	 */
	public static final String ACTION_LOAD = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.LOAD";

	/**
	 * Expand the currently selected playlist.
	 */
	public static final String ACTION_EXPAND = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.EXPAND";

	/**
	 * Save the currently selected playlist to a file.
	 */
	public static final String ACTION_SAVE = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.SAVE";

	/**
	 * Cancel the current background task.
	 */
	public static final String ACTION_CANCEL = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.action.CANCEL";

	/**
	 * Extras read by onHandleIntent; the resource id extras name string arrays.
	 */
	private static final String EXTRA_FILENAME = "com.gardaria.songs.lasthits.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.gardaria.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.gardaria.songs.lasthits.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.gardaria.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gardaria.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.gardaria.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gardaria.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras attached to the result broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.gardaria.songs.lasthits.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.gardaria.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Actions of the local broadcasts sent through LocalBroadcastManager.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
}
