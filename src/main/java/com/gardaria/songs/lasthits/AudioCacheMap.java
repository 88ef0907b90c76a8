package com.gardaria.songs.lasthits;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries keyed by the track's source uri. The file form (write/read) is a version, a
 * count, then per entry: key, file name, status name, cached mark and position.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String filename, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	public volatile AudioCacheCallback.StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem find(final String key) {
		return key != null ? items.get(key) : null;
	}

	/**
	 * The entry for key, created when missing; null for an empty key.
	 */
	private CacheItem obtain(final String key) {
		if (key == null || key.length() == 0)
			return null;
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			final CacheItem old = items.putIfAbsent(key, item);
			if (old != null)
				item = old;
		}
		return item;
	}

	public boolean contains(final String key) {
		return find(key) != null;
	}

	public boolean isCached(final String key) {
		final CacheItem item = find(key);
		return item != null && item.available;
	}

	public CacheItem getItem(final String key) {
		final CacheItem item = find(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheItemStatus getStatus(final String key) {
		return getItem(key).status;
	}

	public void setCached(final String key, final boolean cached) {
		final CacheItem item = obtain(key);
		if (item != null)
			item.available = cached;
	}

	/**
	 * Every call is told to statusListener, which marks the cache changed.
	 */
	public void setItemStatus(final String key, final CacheItem.CacheItemStatus status) {
		final CacheItem item = obtain(key);
		if (item == null)
			return;
		item.status = status;
		final AudioCacheCallback.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	public void setProgress(final String key, final int progress) {
		final CacheItem item = obtain(key);
		if (item != null)
			item.progress = progress;
	}

	public void setFilePath(final String key, final String fileName) {
		final CacheItem item = obtain(key);
		if (item != null)
			item.filename = fileName != null ? fileName : "";
	}

	/**
	 * The full path of the entry's file. A name that is no key is taken as a file name itself
	 * (the screen passes CacheItem.filename). Relative names live in getDirectoryPath().
	 */
	public String getFilePath(final String key) {
		final CacheItem item = find(key);
		return resolve(item != null ? item.filename : key);
	}

	private String resolve(final String name) {
		if (name == null || name.length() == 0)
			return "";
		return new File(name).isAbsolute() ? name : new File(getDirectoryPath(), name).getPath();
	}

	/**
	 * The uri's last segment made safe for a file name, after the uri's hash so that two tracks
	 * with one file name get two files.
	 */
	public String createFileName(final String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		final int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * "audio_cache" in the app's external files folder, or in its internal one while external
	 * storage is missing. Needs NetworkState.init.
	 */
	public String getDirectoryPath() {
		final Context context = NetworkState.context;
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		return new File(base, "audio_cache").getPath();
	}

	/**
	 * Takes other's entries over this map's, except that a cached entry here is not replaced by
	 * an uncached one. A cached entry replaced by another cached file has its file deleted,
	 * reported to deleteListener.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		for (final Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			final String key = e.getKey();
			final CacheItem theirs = e.getValue();
			final CacheItem ours = items.get(key);
			if (ours != null && ours.available && !theirs.available)
				continue;
			items.put(key, theirs);
			if (ours != null && ours.available && ours.filename.length() > 0 && !ours.filename.equals(theirs.filename)) {
				final String path = resolve(ours.filename);
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(final boolean success) {
						final DeleteListener listener = deleteListener;
						if (listener != null)
							listener.onDeleteResult(key, path, success);
					}
				}).execute(path);
			}
		}
	}

	void write(final DataOutputStream out) throws IOException {
		final ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		out.writeInt(FILE_VERSION);
		out.writeInt(entries.size());
		for (final Map.Entry<String, CacheItem> e : entries) {
			final CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.filename);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.available);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(final DataInputStream in) throws IOException {
		if (in.readInt() != FILE_VERSION)
			throw new IOException("Unknown audio cache file version");
		final AudioCacheMap map = new AudioCacheMap(null);
		for (int count = in.readInt(); count > 0; --count) {
			final String key = in.readUTF();
			final CacheItem item = new CacheItem();
			item.filename = in.readUTF();
			try {
				item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
			} catch (final IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.available = in.readBoolean();
			item.progress = in.readInt();
			map.items.put(key, item);
		}
		return map;
	}
}
