package com.gardaria.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The part of Android that Robolectric leaves out: it runs the services that the app starts
 * (Robolectric only records startService), keeping one instance per service while it runs and
 * destroying it once it stops itself, registers the binders of the services that the screen
 * binds, and gives the media player media info for every track.
 */
public final class AppRunner {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
	private int startId;

	public AppRunner() {
		// LocalBroadcastManager keeps one instance per process; a new application gets a new one.
		try {
			final Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The player answers every bind but the cache service's, which the screen binds by its class.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				create(AudioService.class).onBind(new Intent(app, AudioService.class)));
		final Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				create(AudioCacheService.class).onBind(cache));
	}

	private <S extends Service> S create(final Class<S> cls) {
		final ServiceController<S> controller = Robolectric.buildService(cls).create();
		running.put(cls, controller);
		return controller.get();
	}

	/**
	 * The running instance of a service, or null.
	 */
	@SuppressWarnings("unchecked")
	public <S extends Service> S service(final Class<S> cls) {
		final ServiceController<? extends Service> c = running.get(cls);
		return c != null ? (S) c.get() : null;
	}

	/**
	 * Hands each recorded start to its service, as Android would, without waiting for the work.
	 */
	@SuppressWarnings("unchecked")
	public boolean startServices() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Robolectric records each bindService as a start too: the screen binds the player with
			// START, the cache service by its class alone, and playTrack with the intent it has just
			// started.
			final boolean cacheBind = intent.getAction() == null
					&& AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
			if (cacheBind || "com.gardaria.songs.lasthits.audio.action.START".equals(intent.getAction()) || !delivered.add(intent))
				continue;
			started = true;
			try {
				final Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> c = running.get(cls);
				if (c == null) {
					c = Robolectric.buildService(cls, intent).create();
					running.put(cls, c);
				}
				c.get().onStartCommand(intent, 0, ++startId);
			} catch (final ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return started;
	}

	/**
	 * Runs services, their worker threads, background tasks and the main looper until nothing is
	 * left to do.
	 */
	public void settle() {
		for (int quiet = 0; quiet < 3; ) {
			boolean busy = startServices();
			for (final ServiceController<? extends Service> c : new ArrayList<>(running.values()))
				drain(c.get());
			final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			for (int i = 0; i < 3000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
				sleep(10);
				busy = true;
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
			stopFinished();
			if (busy)
				quiet = 0;
			else {
				quiet++;
				sleep(30);
			}
		}
	}

	/**
	 * Lets time pass on the main looper (player progress, completion, blinking), then settles.
	 */
	public void advance(final long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			settle();
		}
	}

	/**
	 * Rotates the screen. Robolectric keeps showDialog's dialogs itself and neither dismisses nor
	 * restores them, so this does what Android does for managed dialogs: the old screen's are
	 * dismissed, and those that were showing are created, prepared and shown on the new screen.
	 */
	public void rotate(final ActivityController<? extends Activity> controller) {
		final List<Integer> showing = new ArrayList<>();
		for (final int id : new int[] { 2, 3 }) {
			final Dialog dialog = shadowOf(controller.get()).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
				dialog.dismiss();
			}
		}
		controller.recreate();
		for (final int id : showing)
			controller.get().showDialog(id);
		settle();
	}

	private void stopFinished() {
		running.values().removeIf(c -> {
			if (c.get() instanceof AudioService || c.get() instanceof AudioCacheService
					|| !shadowOf(c.get()).isStoppedBySelf())
				return false;
			c.destroy();
			return true;
		});
	}

	/**
	 * Waits until an IntentService's worker has handled everything queued so far.
	 */
	private static void drain(final Service service) {
		if (!(service instanceof IntentService))
			return;
		try {
			final Field f = IntentService.class.getDeclaredField("mServiceLooper");
			f.setAccessible(true);
			final Looper looper = (Looper) f.get(service);
			final CountDownLatch done = new CountDownLatch(1);
			if (looper != null && new Handler(looper).post(done::countDown))
				done.await(60, TimeUnit.SECONDS);
		} catch (final ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
