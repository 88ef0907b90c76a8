package com.gardaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * the file, else a new one) and saves it to that file. Reports SAVED, CANCELLED or ERROR,
 * echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.gardaria.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.gardaria.songs.lasthits.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 0x0ca5e5a2;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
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
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra("com.gardaria.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.gardaria.songs.lasthits.extra.KEY");
		final String path = intent.getStringExtra("com.gardaria.songs.lasthits.extra.PATH");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheLoader.load(this, filename);
					} catch (final FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setFilePath(key, path);
				map.setCached(key, true);
				map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
				AudioCacheSaver.save(this, filename, map);
				result = "SAVED";
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
