package com.gardaria.songs.lasthits;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is set. The owner posts task to handler
 * to start and removes it to stop.
 */
final class Blinker {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable task;

	Blinker(final Runnable blink) {
		task = new Runnable() {
			@Override
			public void run() {
				blink.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}
}
