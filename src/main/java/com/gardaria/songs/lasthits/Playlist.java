package com.gardaria.songs.lasthits;

import android.content.Context;
import android.util.Log;

import com.gardaria.songs.lasthits.AudioItem.ItemType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen with their play order (shuffle) and repeat mode. Playlists are made by
 * {@link PlaylistBuilder}, filled from M3U entries by {@link PlaylistExpander}, and saved to and
 * loaded from a JSON file through {@link PlaylistCache}.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: next/previous pressed by the user. AUTOMATIC: the player's advance at a track's end. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Application context captured by the builders, so a {@link PlaylistExpander}, which is made
	 * without a context, can read M3U assets.
	 */
	private static volatile Context appContext;

	public String id;
	public String name;
	public String description;
	public PlaylistSource source;
	public String genre;
	public String coverUri;
	public String folder = "";
	public String activityClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistBuilder.ContentMode contentMode;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Builds the playlist that a loaded cache holds. The byte is not used; the manager passes 0.
	 */
	public Playlist(final PlaylistCache cache, final Context ctx, final byte format) {
		setContext(ctx);
		final JSONObject o = cache.data;
		try {
			id = str(o, "id");
			name = str(o, "name");
			description = str(o, "description");
			genre = str(o, "genre");
			coverUri = str(o, "coverUri");
			folder = o.optString("folder", "");
			activityClassName = str(o, "activityClassName");
			source = o.isNull("source") ? null : PlaylistSource.valueOf(o.getString("source"));
			shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			contentMode = o.isNull("contentMode") ? null : PlaylistBuilder.ContentMode.valueOf(o.getString("contentMode"));
			final JSONArray a = o.getJSONArray("items");
			for (int i = 0; i < a.length(); i++) {
				final JSONObject j = a.getJSONObject(i);
				final AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
						ItemType.valueOf(j.getString("type")));
				item.album = str(j, "album");
				item.artist = str(j, "artist");
				item.year = str(j, "year");
				items.add(item);
			}
			final JSONArray s = o.optJSONArray("shuffleOrder");
			if (s != null) {
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < s.length(); i++)
					shuffleOrder.add(s.getInt(i));
			}
			currentIndex = o.optInt("currentIndex", -1);
		} catch (final JSONException | IllegalArgumentException e) {
			throw new IllegalStateException("bad playlist data", e);
		}
	}

	private static String str(final JSONObject o, final String key) throws JSONException {
		return o.isNull(key) ? null : o.getString(key);
	}

	private static void setContext(final Context ctx) {
		if (ctx != null)
			appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
	}

	public static void logDebug() {
		final Playlist p = Audio597004_PlaylistManager.getCurrentPlaylist();
		Log.d(TAG, p == null ? "no current playlist" : "current playlist " + p.id + ": " + p.size() + " tracks");
	}

	/** True when the track arrays hold a playlist (M3U) entry that expanding replaces by its tracks. */
	public static boolean isExpandable(final Context ctx) {
		setContext(ctx);
		for (final String t : ctx.getResources().getStringArray(R.array.Audio597004_track_types)) {
			if (ItemType.fromName(t) == ItemType.PLAYLIST)
				return true;
		}
		return false;
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(final int index) {
		return index == currentIndex;
	}

	/** The track's uri; an asset's uri is prefixed by the folder when there is one. */
	public String getTrackUri(final int index) {
		final AudioItem item = getItem(index);
		if (item == null)
			return null;
		return item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
	}

	/** The same playlist: the same object, or another object with the same id. */
	public boolean isSameAs(final Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/** Makes a new random play order over all tracks. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The play order: the shuffle order in SHUFFLE mode (made when missing or stale), else 0..n-1. */
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves the current index to the next track in play order (the shuffle order in SHUFFLE mode).
	 * ONE_TRACK with AUTOMATIC keeps the same track; with MANUAL it moves on like ALL_TRACKS.
	 * ALL_TRACKS wraps from the last track to the first. OFF stops after the last track. With no
	 * current track (-1) the first track in play order becomes current.
	 *
	 * @return true when the current index now names a track to play; false for an empty playlist,
	 *         or when OFF passed the last track (the current index is then left unchanged).
	 */
	public boolean next(final AdvanceMode mode) {
		if (size() == 0)
			return false;
		if (repeatMode == RepeatMode.ONE_TRACK && mode == AdvanceMode.AUTOMATIC && isValidIndex(currentIndex))
			return true;
		final List<Integer> order = playOrder();
		final int pos = order.indexOf(currentIndex);
		if (pos < 0) {
			currentIndex = order.get(0);
			return true;
		}
		if (pos + 1 < order.size()) {
			currentIndex = order.get(pos + 1);
			return true;
		}
		if (repeatMode == RepeatMode.OFF)
			return false;
		currentIndex = order.get(0);
		return true;
	}

	/**
	 * Moves to the previous track in play order. From the first track, ALL_TRACKS and ONE_TRACK
	 * wrap to the last one while OFF stays and returns false.
	 */
	public boolean previous() {
		if (size() == 0)
			return false;
		final List<Integer> order = playOrder();
		final int pos = order.indexOf(currentIndex);
		if (pos < 0) {
			currentIndex = order.get(0);
			return true;
		}
		if (pos > 0) {
			currentIndex = order.get(pos - 1);
			return true;
		}
		if (repeatMode == RepeatMode.OFF)
			return false;
		currentIndex = order.get(order.size() - 1);
		return true;
	}

	/** Collects the fields of a playlist and builds it. */
	public static class PlaylistBuilder {
		/** Where a playlist's tracks come from. */
		public enum ContentMode { RESOURCE_ARRAYS }

		public String id;
		public String name;
		public String description;
		public PlaylistSource source;
		public String genre;
		public String coverUri;
		public String folder = "";
		public String activityClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ContentMode contentMode;
		protected final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(final Context ctx) {
			setContext(ctx);
		}

		/** Adds one track per entry of the four parallel arrays, as they are. */
		public PlaylistBuilder setTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			items.clear();
			for (int i = 0; i < files.length; i++)
				items.add(entry(files, titles, descriptions, types, i));
			return this;
		}

		static AudioItem entry(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types, final int i) {
			return new AudioItem(files[i], at(titles, i), at(descriptions, i), ItemType.fromName(at(types, i)));
		}

		private static String at(final String[] a, final int i) {
			return a != null && i < a.length ? a[i] : null;
		}

		public Playlist build() {
			final Playlist p = new Playlist();
			p.id = id != null ? id : name;
			p.name = name;
			p.description = description;
			p.source = source;
			p.genre = genre;
			p.coverUri = coverUri;
			p.folder = folder;
			p.activityClassName = activityClassName;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.contentMode = contentMode;
			p.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE)
				p.shuffle();
			return p;
		}
	}

	/**
	 * Builds a playlist with the given id and name from the track arrays, replacing each playlist
	 * (M3U) entry by the tracks it lists. Runs on the manager's worker thread; {@link #cancel()}
	 * may come from another thread and stops the expansion before the next entry.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		/** The state of an expansion. */
		public enum ContentMode { PENDING, RUNNING, DONE }

		public volatile ContentMode state = ContentMode.PENDING;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(final String id, final String name) {
			super(null);
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Expands the entries; an M3U that can't be read makes build() return null. */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			state = ContentMode.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem e = entry(files, titles, descriptions, types, i);
					if (e.type == ItemType.PLAYLIST)
						items.addAll(readM3u(e));
					else
						items.add(e);
				}
			} catch (final IOException ex) {
				Log.w(TAG, "expanding failed", ex);
				failed = true;
			}
			state = ContentMode.DONE;
			return this;
		}

		@Override
		public Playlist build() {
			return failed || cancelled ? null : super.build();
		}

		private List<AudioItem> readM3u(final AudioItem list) throws IOException {
			final InputStream in;
			if (isHttp(list.uri)) {
				final HttpURLConnection c = (HttpURLConnection) new URL(list.uri).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " for " + list.uri);
				in = c.getInputStream();
			} else {
				if (appContext == null)
					throw new IOException("no context to read asset " + list.uri);
				in = appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + list.uri : list.uri);
			}
			try {
				return parseM3u(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), list.title);
			} finally {
				in.close();
			}
		}

		/**
		 * "#EXTINF:secs,Title" names the uri on the next line; -1 seconds marks a stream. An
		 * http(s) uri is a remote file or stream, anything else an asset.
		 */
		static List<AudioItem> parseM3u(final BufferedReader r, final String listTitle) throws IOException {
			final List<AudioItem> result = new ArrayList<>();
			String title = null;
			boolean stream = false;
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					final int comma = line.indexOf(',');
					final String secs = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
					stream = secs.equals("-1");
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					final ItemType type = isHttp(line) ? (stream ? ItemType.STREAM : ItemType.REMOTE_FILE) : ItemType.ASSET;
					result.add(new AudioItem(line, title != null ? title : line, listTitle, type));
					title = null;
					stream = false;
				}
			}
			return result;
		}

		private static boolean isHttp(final String uri) {
			final String u = uri == null ? "" : uri.toLowerCase(Locale.US);
			return u.startsWith("http://") || u.startsWith("https://");
		}
	}

	/** Saves a playlist to, and loads it from, a JSON file in the app's private files. */
	public static class PlaylistCache {
		public enum PlaylistCacheState { LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile PlaylistCacheState state;
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		JSONObject data;

		public PlaylistCache() {
		}

		public PlaylistCache(final Playlist p) {
			data = new JSONObject();
			try {
				data.put("id", p.id).put("name", p.name).put("description", p.description).put("genre", p.genre)
						.put("coverUri", p.coverUri).put("folder", p.folder)
						.put("activityClassName", p.activityClassName)
						.put("source", p.source == null ? null : p.source.name())
						.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
						.put("contentMode", p.contentMode == null ? null : p.contentMode.name())
						.put("currentIndex", p.currentIndex);
				final JSONArray a = new JSONArray();
				for (final AudioItem item : p.items) {
					a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
				}
				data.put("items", a);
				if (p.shuffleOrder != null)
					data.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			} catch (final JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		public boolean isCancelled() {
			return state == PlaylistCacheState.CANCELLED;
		}

		/** Writes the playlist as UTF-8 JSON, stamped with the current time. */
		public void write(final DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				data.put("timestamp", timestamp);
			} catch (final JSONException e) {
				throw new IOException(e);
			}
			out.write(data.toString().getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * Reads the named private file. Throws FileNotFoundException when it is missing and
		 * IOException when it can't be read or parsed. A cancel while reading leaves the state
		 * CANCELLED.
		 */
		public void load(final Context ctx, final String filename) throws IOException {
			state = PlaylistCacheState.LOADING;
			try (InputStream in = ctx.openFileInput(filename)) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0 && !isCancelled())
					bytes.write(buf, 0, n);
				if (isCancelled())
					return;
				final JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				data = o;
				// Parsed once here, so a file that isn't a playlist fails as unreadable.
				new Playlist(this, ctx, (byte) 0);
				timestamp = o.getLong("timestamp");
			} catch (final IOException e) {
				state = PlaylistCacheState.FAILED;
				throw e;
			} catch (final JSONException | IllegalStateException e) {
				state = PlaylistCacheState.FAILED;
				throw new IOException("unreadable playlist file " + filename, e);
			}
			if (!isCancelled())
				state = PlaylistCacheState.DONE;
		}
	}
}
