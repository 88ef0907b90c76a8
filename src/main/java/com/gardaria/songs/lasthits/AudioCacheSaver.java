/*
 * Serializes one registered AudioCacheMap into the app's private storage and announces the outcome
 * in a local broadcast named by the result. Requests run one at a time on the IntentService worker
 * thread. onStartCommand moves the service to the foreground before each request is queued, and
 * onHandleIntent looks the map up and calls save. onDestroy raises the cancelled flag, which a
 * request still waiting checks before it writes.
 */
package com.gardaria.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered (AudioCacheService.registerMap) under FILENAME to the private file of
 * that name, and reports SAVED, CANCELLED or ERROR with FILENAME. Started with
 * startForegroundService, so every start goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.gardaria.songs.lasthits.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.gardaria.songs.lasthits.AudioCacheSaver.broadcast.";
	private static final int NOTIFICATION_ID = 0x0ca5e5a1;

	/**
	 * Written on the main thread in onDestroy and read on the worker thread, hence volatile; a
	 * request that sees it skips the write and reports CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification savingNotification(final Context ctx) {
		return new NotificationCompat.Builder(ctx, "audio_cache")
				.setContentTitle(ctx.getString(R.string.audio_cache_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	static void save(final Context ctx, final String filename, final AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file; closing in finally flushes the
		// buffer and releases the file even when write throws.
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ctx.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs for every start, before the intent is queued, so the service is in the foreground
		// whenever a request is pending.
		startForeground(NOTIFICATION_ID, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when no map is registered under the name or the write throws.
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				save(this, filename, map);
				result = "SAVED";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
