/*
 * Robolectric tests that drive the playlist manager service and the main screen through their
 * intents and local broadcasts, then check the playlist they leave behind. listen() records the
 * tail of each broadcast action in arrival order, so a test can compare the sequence of
 * broadcasts. The manager's static current playlist is shared state, read back after each handled
 * intent and cleared before each test so one test's playlist never reaches the next. Further tests
 * run the expander against a local HTTP server and step next/previous through a playlist built in
 * memory.
 */
package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.gardaria.songs.lasthits.AudioItem.ItemType;
import com.gardaria.songs.lasthits.Playlist.AdvanceMode;
import com.gardaria.songs.lasthits.Playlist.PlaylistExpander;
import com.gardaria.songs.lasthits.Playlist.RepeatMode;
import com.gardaria.songs.lasthits.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Broadcast actions are PREFIX + "broadcast." + name and requested actions are PREFIX +
	 * "action." + name; listen() and handle() build both from this.
	 */
	private static final String PREFIX = "com.gardaria.songs.lasthits.Audio597004.PlaylistManager.";
	/**
	 * Key prefix for intent extras, such as the FILENAME extra that handle() sets.
	 */
	private static final String EXTRA = "com.gardaria.songs.lasthits.PlaylistManager.extra.";
	/**
	 * Name of the file in the app's private storage that both the screen and the tests save to and
	 * load from.
	 */
	private static final String FILE = "Audio597004_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver that listen() registers and read by the assertions; it is only
	 * cleared by hand between the phases of a test.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AppRunner runner;

	@Before
	public void setUp() {
		// Also gives this test's application a LocalBroadcastManager of its own.
		runner = new AppRunner();
		// The current playlist is static and outlives a test in the same JVM, so it is reset here.
		Audio597004_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Registers one receiver for the five manager broadcasts on the application's
	 * LocalBroadcastManager; each call adds another receiver, so each test calls it once.
	 */
	private void listen() {
		final IntentFilter f = new IntentFilter();
		for (final String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR" })
			f.addAction(PREFIX + "broadcast." + b);
		// A filter matches only intents whose categories it all lists, so broadcasts sent with the
		// default category still get through.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent i) {
				// The 10 extra characters are "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED"
				// is stored as "PLAYLIST_SAVED".
				broadcasts.add(i.getAction().substring(PREFIX.length() + 10));
			}
		}, f);
	}

	/**
	 * The uri of each item in playlist order, the form most assertions compare against.
	 */
	private static List<String> uris(final Playlist p) {
		final List<String> u = new ArrayList<>();
		for (int i = 0; i < p.size(); i++)
			u.add(p.getItem(i).uri);
		return u;
	}

	/**
	 * The playlist that the screen's recycler adapter is showing, which is what the user sees.
	 */
	private static Playlist rows(final Audio597004 a) {
		return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	@Test
	public void firstLaunchExpandsAndSavesThenRelaunchLoadsTheSavedFile() {
		listen();
		// setup() takes the activity through create, start and resume; settle() then runs the work
		// it started before anything is checked.
		ActivityController<Audio597004> c = Robolectric.buildActivity(Audio597004.class).setup();
		runner.settle();
		// containsAll leaves order and extra broadcasts unchecked, and the message shows what did
		// arrive if the check fails.
		assertTrue(broadcasts.toString(), broadcasts.containsAll(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
		// more_hits.m3u is replaced by the tracks it lists.
		final Playlist expanded = rows(c.get());
		assertEquals(Arrays.asList("track1.wav", "track2.wav", "http://localhost:8765/files/remote1.wav",
				"http://localhost:8765/stream", "track3.wav", "http://localhost:8765/files/remote2.wav"), uris(expanded));
		assertTrue(app.getFileStreamPath(FILE).exists());
		// The first screen is torn down completely so the second launch starts from nothing but
		// the saved file.
		c.pause().stop().destroy();
		runner.settle();

		broadcasts.clear();
		// Without this the second screen could reuse the playlist left in memory instead of
		// reading the file.
		Audio597004_PlaylistManager.setCurrentPlaylist(null);
		c = Robolectric.buildActivity(Audio597004.class).setup();
		runner.settle();
		assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED"));
		// The file was loaded, so no expansion happens on this launch.
		assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
		final Playlist loaded = rows(c.get());
		// A different object with equal items shows the playlist was rebuilt from the file rather
		// than shared.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isSameAs(expanded));
		assertEquals(expanded.items, loaded.items);

		// The refresh item expands again, with its spinner until the result arrives.
		broadcasts.clear();
		final MenuItem refresh = ((Toolbar) c.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(c.get()).clickMenuItem(R.id.refresh);
		// The action view is the spinner; it is set at once and cleared only after the expansion
		// result has been handled.
		assertNotNull(refresh.getActionView());
		runner.settle();
		assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_EXPANDED"));
		assertNull(refresh.getActionView());
	}

	/**
	 * Creates the service with onCreate only, after listen() so every broadcast it sends is
	 * recorded.
	 */
	private Audio597004_PlaylistManager manager() {
		listen();
		return Robolectric.buildService(Audio597004_PlaylistManager.class).create().get();
	}

	private void handle(final Audio597004_PlaylistManager m, final String action, final String file) {
		final Intent i = new Intent(PREFIX + "action." + action);
		i.putExtra(EXTRA + "FILENAME", file);
		// onHandleIntent runs on the test thread, so the work finishes before this returns.
		m.onHandleIntent(i);
		// LocalBroadcastManager delivers through a handler on the main looper, so it must be idled
		// before the broadcasts list is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Three tracks, one of each type (asset, remote, stream), with titles, descriptions and types
	 * matched by position.
	 */
	private static Playlist sample(final Context ctx) {
		final Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(ctx);
		b.name = "test";
		b.setTracks(new String[] { "a.wav", "http://h/b.wav", "http://h/s" }, new String[] { "A", "B", "S" },
				new String[] { "da", "db", "ds" }, new String[] { "asset", "remote", "stream" });
		return b.build();
	}

	private void stamp(final long timestamp) throws Exception {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole file
		// as one string.
		final String text = new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next();
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			// Rewrites only the "timestamp" field of the saved JSON and leaves every other field
			// as saved.
			out.write(new JSONObject(text).put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void savedPlaylistLoadsBackEqualUnlessOlderThan24HoursOrFromTheFuture() throws Exception {
		final Audio597004_PlaylistManager m = manager();
		final Playlist p = sample(app);
		// Shuffle, order, repeat mode and current index are all set away from their defaults so
		// the round trip proves each one is saved.
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		Audio597004_PlaylistManager.setCurrentPlaylist(p);
		handle(m, "SAVE", FILE);
		Audio597004_PlaylistManager.setCurrentPlaylist(null);
		handle(m, "LOAD", FILE);
		final Playlist back = Audio597004_PlaylistManager.getCurrentPlaylist();
		// An exact list, so a missing or extra broadcast fails the check.
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
		assertEquals(p.items, back.items);
		assertEquals(Arrays.asList(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 1, Arrays.asList(2, 0, 1)),
				Arrays.asList(back.shuffleMode, back.repeatMode, back.getCurrentIndex(), back.shuffleOrder));

		// 25 * 3600000 ms is 25 hours, one hour past the 24-hour limit, so the load is refused as
		// STALE.
		stamp(System.currentTimeMillis() - 25 * 3600000L);
		handle(m, "LOAD", FILE);
		assertEquals(PlaylistStatus.STALE, Audio597004_PlaylistManager.getStatus(app));
		// A timestamp one hour ahead is refused as STALE too.
		stamp(System.currentTimeMillis() + 3600000L);
		handle(m, "LOAD", FILE);
		assertEquals(PlaylistStatus.STALE, Audio597004_PlaylistManager.getStatus(app));
		// Only the last broadcast is checked, since the two refused loads each add one.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void missingAndUnreadableFilesAreReported() throws Exception {
		final Audio597004_PlaylistManager m = manager();
		// A file that does not exist yields NOT_FOUND.
		handle(m, "LOAD", "missing.json");
		assertEquals(PlaylistStatus.NOT_FOUND, Audio597004_PlaylistManager.getStatus(app));
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			// The JSON is cut off inside its array, so parsing fails and the status is
			// ERROR_LOADING rather than NOT_FOUND.
			out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
		}
		handle(m, "LOAD", "bad.json");
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio597004_PlaylistManager.getStatus(app));
		// Both failures send the same broadcast, and neither leaves a current playlist.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
		assertNull(Audio597004_PlaylistManager.getCurrentPlaylist());
	}

	private static HttpServer serve(final String body, final Runnable onRequest) throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; url() reads back the
		// one it chose.
		final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/list.m3u", x -> {
			// onRequest runs before the reply is sent, so a test can act while the expander is
			// waiting for the list.
			onRequest.run();
			final byte[] b = body.getBytes(StandardCharsets.UTF_8);
			// The length passed is the exact byte count, so the client knows where the body ends.
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		return s;
	}

	private static String url(final HttpServer s, final String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	@Test
	public void remoteM3uEntriesTakeTheirTypesAndAnUnreadableListFailsTheExpansion() throws Exception {
		// The first two entries carry #EXTINF lines with a duration and title; the third has none.
		final HttpServer s = serve("#EXTM3U\n#EXTINF:-1,Live\nhttp://h/live\n#EXTINF:30,Song\nhttp://h/song.wav\nlocal.wav\n", () -> { });
		try {
			final Playlist p = new PlaylistExpander("id", "name")
					.addTracks(new String[] { url(s, "/list.m3u"), "x.wav" }, new String[] { "List", "X" },
							new String[] { "", "" }, new String[] { "m3u", "asset" })
					.build();
			// The M3U entry is replaced in place by the three uris it lists, and "x.wav" follows
			// them.
			assertEquals(Arrays.asList("http://h/live", "http://h/song.wav", "local.wav", "x.wav"), uris(p));
			// Duration -1 gives STREAM, the http entry with a duration gives REMOTE_FILE, and the
			// bare name gives ASSET.
			assertEquals(Arrays.asList(ItemType.STREAM, ItemType.REMOTE_FILE, ItemType.ASSET, ItemType.ASSET),
					Arrays.asList(p.getItem(0).type, p.getItem(1).type, p.getItem(2).type, p.getItem(3).type));
			// Without an #EXTINF line, the entry takes its uri as its title.
			assertEquals(Arrays.asList("Live", "Song", "local.wav"), Arrays.asList(p.getItem(0).title, p.getItem(1).title, p.getItem(2).title));

			// The server answers only /list.m3u, so this request gets a 404 and build() returns
			// null for the whole expansion.
			assertNull(new PlaylistExpander("id", "name").addTracks(new String[] { url(s, "/none.m3u") },
					new String[] { "None" }, new String[] { "" }, new String[] { "m3u" }).build());
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void cancelStopsAnExpansionBetweenEntriesAndALoad() throws Exception {
		final PlaylistExpander e = new PlaylistExpander("id", "name");
		// The server cancels the expander while it is fetching the first entry's list.
		final HttpServer s = serve("http://h/a.wav\n", e::cancel);
		try {
			e.addTracks(new String[] { url(s, "/list.m3u"), "x.wav" }, new String[] { "List", "X" },
					new String[] { "", "" }, new String[] { "m3u", "asset" });
		} finally {
			s.stop(0);
		}
		assertTrue(e.isCancelled());
		// The entry after the list is never reached once the cancel has landed.
		assertFalse(e.items.contains(new AudioItem("x.wav", "X", "", ItemType.ASSET)));
		// A cancelled expander builds nothing.
		assertNull(e.build());

		final Audio597004_PlaylistManager m = manager();
		// The CANCEL command arrives before the LOAD is handled, so the load ends as
		// CANCELLED_LOADING and sends only ERROR.
		m.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		handle(m, "LOAD", FILE);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio597004_PlaylistManager.getStatus(app));
		assertEquals(Arrays.asList("ERROR"), broadcasts);
	}

	@Test
	public void nextAndPreviousFollowRepeatMode() {
		final Playlist p = sample(app);
		p.setCurrentIndex(2);
		// The sample's default repeat mode is used: an automatic next on the last track returns
		// false and leaves the index where it was.
		assertFalse(p.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		// In the same way, previous on the first track returns false and stays at 0.
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ONE_TRACK;
		// With ONE_TRACK an automatic advance replays the same track (index stays 0), while a
		// manual one moves on to 1.
		assertTrue(p.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.next(AdvanceMode.MANUAL));
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: next from 2 goes to 0, and previous from 0 goes back to 2.
		assertTrue(p.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowTheShuffleOrder() {
		final Playlist p = sample(app);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		// Index 2 is first in the order [2, 0, 1], so manual next visits 0 and then 1 and returns
		// false at the end of the order.
		p.setCurrentIndex(2);
		final List<Integer> seen = new ArrayList<>();
		while (p.next(AdvanceMode.MANUAL))
			seen.add(p.getCurrentIndex());
		assertEquals(Arrays.asList(0, 1), seen);
		// previous steps back through the order, from 1 to 0.
		assertTrue(p.previous());
		assertEquals(0, p.getCurrentIndex());

		// A stale order (another size) is made afresh over all tracks.
		p.shuffleOrder = Arrays.asList(0);
		p.next(AdvanceMode.MANUAL);
		assertEquals(3, p.shuffleOrder.size());
		// The sorted set equals [0, 1, 2], which shows that the new order is a permutation
		// covering every track once.
		assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(p.shuffleOrder)));
	}
}
