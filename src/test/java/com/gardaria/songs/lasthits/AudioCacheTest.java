/*
 * Drives the audio cache end to end under Robolectric: a local StreamServer serves the files in
 * stubs/streamserver/files, downloads are asked for through a playlist row's context menu,
 * AudioCacheService calls or started-service intents, and each test checks item status, files on
 * disk, the saved map and the broadcasts gathered in heard. setUp starts a new server and
 * registers the receiver before every test, and tearDown stops the server. Playlist rows point at
 * localhost:8765, so tests rewrite a row's uri to base before using it. The helpers lay out the
 * recycler so its rows exist, build a row's context menu and pick an entry by title. waitFor polls
 * the main looper for work done on other threads.
 */
package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.gardaria.songs.lasthits.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * A relative path, so it is resolved against the directory the tests run in; remote1.wav here
	 * is compared byte for byte with the cached copy.
	 */
	private static final File FILES = new File("stubs/streamserver/files");

	private final Application app = RuntimeEnvironment.getApplication();
	private StreamServer server;
	private String base;
	private AppRunner runner;
	private Audio597004 activity;
	private AudioCacheService cache;
	/** "ACTION uri-or-file" of every FileDownloader and AudioCache broadcast. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The port is read back from the server rather than fixed, and base is built from it.
		server = new StreamServer(0, FILES, "radio.wav", 32, 0).start();
		base = "http://localhost:" + server.getPort();
		runner = new AppRunner();
		cache = runner.service(AudioCacheService.class);
		final IntentFilter filter = new IntentFilter();
		// Each short name becomes a full action, e.g. "DOWNLOADING" gives
		// "com.gardaria.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".
		for (final String a : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" })
			filter.addAction("com.gardaria.songs.lasthits.FileDownloader.broadcast." + a);
		filter.addAction("com.gardaria.songs.lasthits.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String uri = intent.getStringExtra("com.gardaria.songs.lasthits.extra.FROM_URI");
				// The greedy ".*\\." strips everything up to the last dot, so
				// "...FileDownloader.broadcast.PROGRESS" with uri u is recorded as "PROGRESS u";
				// broadcasts without FROM_URI fall back to the FILE extra.
				heard.add(intent.getAction().replaceFirst(".*\\.", "") + " "
						+ (uri != null ? uri : intent.getStringExtra("com.gardaria.songs.lasthits.extra.FILE")));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadFromContextMenuIsCachedSavedAndPlaysFromFile() throws Exception {
		startApp();
		final String uri = row(2).uri;
		// Points row 2 at this test's server; url, the rewritten value, is the key for every later
		// check.
		row(2).uri = uri.replace("http://localhost:8765", base);
		final String url = row(2).uri;
		assertTrue(entries(2).contains("Download to cache"));

		select(2, "Download to cache");
		runner.settle();

		assertTrue(heard.contains("DOWNLOADING " + url));
		assertTrue(heard.contains("PROGRESS " + url));
		assertTrue(cache.isInCache(url));
		assertEquals(CacheItemStatus.DOWNLOADED, cache.getItem(url).status);
		final File file = new File(cache.getFilePath(url));
		assertArrayEquals(Files.readAllBytes(new File(FILES, "remote1.wav").toPath()), Files.readAllBytes(file.toPath()));
		// Reading audio_cache.dat back shows that the download was saved to storage, not only held
		// in the service.
		final AudioCacheMap saved = AudioCacheLoader.load(app, "audio_cache.dat");
		assertTrue(saved.isCached(url));
		assertEquals(file.getPath(), saved.getFilePath(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// asked again while cached: nothing is downloaded and the foreground ends
		assertTrue(cache.downloadItem(url));
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertTrue(entries(2).contains("Play from cache"));
		select(2, "Play from cache");
		runner.settle();
		// Playing from the cache must not stream, so the player got the local file.
		assertFalse(runner.service(AudioService.class).isStreaming());

		select(2, "Delete from cache");
		runner.settle();
		assertFalse(file.exists());
		assertFalse(cache.isInCache(url));
		assertTrue(entries(2).contains("Download to cache"));

		// a delete that ends after the service is destroyed still updates the map
		select(2, "Download to cache");
		runner.settle();
		select(2, "Delete from cache");
		// onDestroy runs before settle, so the delete only completes after the service is gone;
		// the check goes through the static AudioCacheService.getCacheMap registry, not cache.
		cache.onDestroy();
		runner.settle();
		assertFalse(file.exists());
		assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
	}

	@Test
	public void aDownloadCancelledAfterTheScreenSwitchedTheCacheFileEndsTheForeground() {
		AudioCacheService.registerMap("audio_cache.dat", null); // as in a new process
		// Nothing in this test lets /stream finish on its own, so the download stays running until
		// the cancel below.
		final String endless = base + "/stream";
		app.startService(new Intent("com.gardaria.songs.lasthits.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", endless));
		runner.startServices();
		// The download runs off the main thread, so its DOWNLOADING broadcast has to be polled
		// for.
		waitFor(() -> heard.contains("DOWNLOADING " + endless));
		// The activity is built only once the download is under way; the next assertion shows the
		// service now uses audio_cache.dat.
		activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertFalse(shadowOf(cache).isForegroundStopped());

		// The cancel goes straight to FileDownloader, so the foreground can only end through the
		// cancel being reported back to the cache service.
		app.startService(new Intent("com.gardaria.songs.lasthits.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", endless));
		runner.startServices();
		waitFor(() -> heard.contains("CANCELLED " + endless));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertFalse(cache.isPending(endless));
	}

	@Test
	public void saveAndLoadIntentsRoundTripTheMapAndMergeKeepsCachedEntries() throws Exception {
		// Fills the service's own map directly: a is a cached, downloaded file and b is a queued
		// entry with progress 1234.
		final AudioCacheMap map = cache.cacheMap;
		map.setFilePath("http://h/a.wav", "a.wav");
		map.setCached("http://h/a.wav", true);
		map.setItemStatus("http://h/a.wav", CacheItemStatus.DOWNLOADED);
		map.setItemStatus("http://h/b.wav", CacheItemStatus.QUEUED);
		map.setProgress("http://h/b.wav", 1234);
		app.startService(new Intent("com.gardaria.songs.lasthits.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", "round.dat"));
		// SAVE_CACHE and LOAD_CACHE carry the same FILENAME; the loaded map is then registered
		// under "round.dat" as a separate instance.
		runner.settle();
		app.startService(new Intent("com.gardaria.songs.lasthits.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra("com.gardaria.songs.lasthits.extra.FILENAME", "round.dat"));
		runner.settle();

		final AudioCacheMap loaded = AudioCacheService.getCacheMap("round.dat");
		assertNotSame(map, loaded);
		for (final String key : new String[] { "http://h/a.wav", "http://h/b.wav" }) {
			final CacheItem a = map.getItem(key), b = loaded.getItem(key);
			assertEquals(a.filename, b.filename);
			assertEquals(a.status, b.status);
			assertEquals(a.available, b.available);
			assertEquals(a.progress, b.progress);
		}
		assertEquals(cache.getFilePath("http://h/a.wav"), loaded.getFilePath("http://h/a.wav"));

		// merge: an uncached entry does not replace a cached one; a cached one replaces it and
		// its old file is deleted and reported
		final File oldFile = new File(loaded.getFilePath("http://h/a.wav"));
		// Creates the file at a's path so that its deletion on replacement can be observed.
		oldFile.getParentFile().mkdirs();
		assertTrue(oldFile.createNewFile());
		final List<String> deleted = new ArrayList<>();
		loaded.deleteListener = (key, path, success) -> deleted.add(key + " " + success);
		// First merge: other's a is an uncached ERROR entry and its b is cached as b2.wav; a keeps
		// its cached DOWNLOADED state, b becomes cached, and since neither had a cached file
		// replaced, nothing is deleted.
		final AudioCacheMap other = new AudioCacheMap(null);
		other.setItemStatus("http://h/a.wav", CacheItemStatus.ERROR);
		other.setFilePath("http://h/b.wav", "b2.wav");
		other.setCached("http://h/b.wav", true);
		loaded.mergeFrom(other);
		assertTrue(loaded.isCached("http://h/a.wav"));
		assertEquals(CacheItemStatus.DOWNLOADED, loaded.getStatus("http://h/a.wav"));
		assertTrue(loaded.isCached("http://h/b.wav"));
		assertTrue(deleted.isEmpty());

		other.setFilePath("http://h/a.wav", "a2.wav");
		other.setCached("http://h/a.wav", true);
		loaded.mergeFrom(other);
		// The deletion may finish later than mergeFrom returns, so settle runs before the file and
		// the listener are checked.
		runner.settle();
		assertTrue(loaded.getFilePath("http://h/a.wav").endsWith("a2.wav"));
		assertFalse(oldFile.exists());
		// Exactly one deletion, of a's old file, and it succeeded.
		assertEquals("[http://h/a.wav true]", deleted.toString());
	}

	@Test
	public void cancelStopsTheRunningAndTheQueuedDownloadOnly() {
		startApp();
		final String endless = base + "/stream", queued = base + "/files/remote2.wav";
		row(2).uri = endless;
		select(2, "Download to cache");
		cache.downloadItem(queued);
		// The endless download is started through the menu and the second one through the service;
		// the QUEUED check below shows the second waits while the first runs.
		runner.startServices();
		waitFor(() -> cache.getItem(endless).status == CacheItemStatus.DOWNLOADING);
		assertEquals(CacheItemStatus.QUEUED, cache.getItem(queued).status);
		assertTrue(entries(2).contains("Cancel download"));

		// The running download is cancelled through the menu and the queued one by intent.
		select(2, "Cancel download");
		app.startService(new Intent("com.gardaria.songs.lasthits.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra("com.gardaria.songs.lasthits.extra.FROM_URI", queued));
		runner.settle();

		assertEquals(CacheItemStatus.CANCELLED, cache.getItem(endless).status);
		// The partly written file of the cancelled download is removed.
		assertFalse(new File(cache.getFilePath(endless)).exists());
		assertEquals(CacheItemStatus.CANCELLED, cache.getItem(queued).status);
		// The queued download never began.
		assertFalse(heard.contains("DOWNLOADING " + queued));

		// a cancel does not hold for a later request of the same uri
		cache.downloadItem(queued);
		runner.settle();
		assertTrue(cache.isInCache(queued));
	}

	@Test
	public void refusedMimeTypeMissingFileAndNoNetworkCacheNothing() {
		// 7.html is served, but the cache refuses it by type; none.wav is not on the server at
		// all.
		final String html = base + "/7.html", missing = base + "/files/none.wav";
		cache.downloadItem(html);
		cache.downloadItem(missing);
		runner.settle();
		assertEquals(CacheItemStatus.ERROR, cache.getItem(html).status);
		assertFalse(cache.isInCache(html));
		assertFalse(new File(cache.getFilePath(html)).exists());
		// Passing heard as the message shows every broadcast that arrived if the ERROR is missing.
		assertTrue(heard.toString(), heard.contains("ERROR " + html));
		assertFalse(heard.contains("DOWNLOADING " + html));
		assertEquals(CacheItemStatus.ERROR, cache.getItem(missing).status);

		final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: downloadItem refuses at once, adds no item and leaves the foreground.
		shadowOf(cm).setActiveNetworkInfo(null);
		final String url = base + "/files/remote1.wav";
		assertFalse(cache.downloadItem(url));
		runner.settle();
		assertFalse(cache.hasItem(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertFalse(NetworkState.isConnectAllowed());
	}

	@Test
	public void leftoverCacheFileIsMergedOnFirstConnectAndDeleted() throws Exception {
		// A map left in "Audio597004_cache.dat" with one cached entry whose file really exists.
		final AudioCacheMap old = new AudioCacheMap(null);
		final File track = new File(app.getFilesDir(), "old.wav");
		assertTrue(track.createNewFile());
		old.setFilePath("http://h/old.wav", track.getPath());
		old.setCached("http://h/old.wav", true);
		AudioCacheSaver.save(app, "Audio597004_cache.dat", old);

		startApp();

		// After the first start the entry is merged into audio_cache.dat with its path kept, the
		// old map file is deleted and reported as not found.
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertTrue(cache.isInCache("http://h/old.wav"));
		assertEquals(track.getPath(), cache.getFilePath("http://h/old.wav"));
		assertFalse(app.getFileStreamPath("Audio597004_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio597004_cache.dat"));

		// SAVE_CACHE without a FILENAME extra writes audio_cache.dat, as the load below shows.
		app.startService(new Intent("com.gardaria.songs.lasthits.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		runner.settle();
		assertTrue(AudioCacheLoader.load(app, "audio_cache.dat").isCached("http://h/old.wav"));
	}

	private void startApp() {
		activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		runner.settle();
	}

	private AudioItem row(final int position) {
		// Returns the adapter's own AudioItem, so setting its uri changes what the context menu
		// actions use.
		return ((PlaylistAdapter) recycler().getAdapter()).playlist.getItem(position);
	}

	private RecyclerView recycler() {
		return activity.findViewById(R.id.recycler);
	}

	private ContextMenuBuilder menu(final int position) {
		final RecyclerView recycler = recycler();
		// The recycler only creates view holders once measured and laid out; without this
		// findViewHolderForAdapterPosition finds no row.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu fills the builder through whatever context menu listener the row has,
		// giving the same entries a long press would.
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private List<String> entries(final int position) {
		final ContextMenuBuilder menu = menu(position);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private void select(final int position, final String title) {
		final ContextMenuBuilder menu = menu(position);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				// The activity handler is called directly, as it would be for a chosen context
				// menu entry.
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context entry " + title + " in " + entries(position));
	}

	private static void waitFor(final BooleanSupplier condition) {
		// Up to 500 rounds of idling the main looper and sleeping 10 ms, at least about five
		// seconds in all; an interrupt ends the sleeps early but the interrupt flag is kept.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// Checked once more so that a wait that ran out fails the test.
		assertTrue(condition.getAsBoolean());
	}
}
