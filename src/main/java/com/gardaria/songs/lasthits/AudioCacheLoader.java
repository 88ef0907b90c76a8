/*
 * Loads a saved cache map on the service's worker thread. onHandleIntent reads the file named in
 * the intent and registers the map, unless the service was destroyed during the read. It then
 * sends the outcome as a local broadcast, echoing the file name and merge flag back. The action
 * suffix tells receivers which of the four outcomes happened.
 */
package com.gardaria.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerMap). Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, with
 * FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.gardaria.songs.lasthits.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.gardaria.songs.lasthits.extra.MERGE_AND_DELETE";
	private static final String BROADCAST_PREFIX = "com.gardaria.songs.lasthits.AudioCacheLoader.broadcast.";

	/**
	 * onDestroy sets this while the worker reads it, hence volatile. A load that finishes after
	 * destruction is reported as CANCELLED and not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	static AudioCacheMap load(final Context ctx, final String filename) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)));
		try {
			return AudioCacheMap.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The result stays ERROR for a missing or empty name, and for read failures other than a
		// missing file, such as an unknown version.
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				final AudioCacheMap map = load(this, filename);
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerMap(filename, map);
					result = "LOADED";
				}
			} catch (final FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The merge flag is passed back unchanged, and is false when the request lacked it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
