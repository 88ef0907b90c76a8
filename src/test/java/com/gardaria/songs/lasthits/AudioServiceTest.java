/*
 * Tests AudioService playback under Robolectric's ShadowMediaPlayer, both through the activity's
 * rows, buttons and menus and by sending the player's intents straight to onStartCommand. Tracks
 * in these tests last 5000 ms, as the 0:05 total, the 5000 seekbar max and the media info given in
 * one test show, so idling the main looper by 5000 ms or more plays a track to its end.
 * remoteFiles gives the player a three-track playlist without the activity; playToEnd stops,
 * starts a track and returns the index the player moved on to, which is how repeat and shuffle are
 * tested.
 */
package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardaria.songs.lasthits.AudioService.PlayerState;
import com.gardaria.songs.lasthits.Playlist.RepeatMode;
import com.gardaria.songs.lasthits.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AppRunner runner;
	private Audio597004 activity;

	@Before
	public void setUp() {
		runner = new AppRunner();
	}

	@Test
	public void tapRowPlaysThenPauseAndNext() {
		startApp();
		final AudioService player = runner.service(AudioService.class);

		row(0).performClick();
		runner.settle();
		assertEquals(PlayerState.Playing, player.getState());
		assertEquals("Morning Light", text(R.id.track_title));
		assertEquals("0:05", text(R.id.time_total));
		final SeekBar bar = activity.findViewById(R.id.seekbar);
		// The seekbar's max is the track length in milliseconds.
		assertEquals(5000, bar.getMax());
		runner.advance(1500);
		// After 1500 ms the progress only has to reach 1000, leaving room for how often the bar is
		// updated.
		assertTrue(bar.getProgress() >= 1000);

		activity.findViewById(R.id.pause).performClick();
		runner.settle();
		assertEquals(PlayerState.Paused, player.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		activity.findViewById(R.id.next).performClick();
		runner.settle();
		assertEquals(PlayerState.Playing, player.getState());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		assertEquals("Evening Tide", text(R.id.track_title));
	}

	@Test
	public void trackEndAdvancesByRepeatAndShuffle() {
		final AudioService player = runner.service(AudioService.class);
		final Playlist p = remoteFiles(player);

		// OFF: the next track, and a stop after the last
		assertEquals(1, playToEnd(player, 0));
		assertEquals(PlayerState.Playing, player.getState());
		assertEquals(2, playToEnd(player, 1));
		playToEnd(player, 2);
		assertEquals(PlayerState.Stopped, player.getState());

		// ONE_TRACK repeats the track at its end; next by hand moves on
		player.setRepeatMode(RepeatMode.ONE_TRACK);
		// With ONE_TRACK the index stays at 1 and the position is back near the start.
		assertEquals(1, playToEnd(player, 1));
		assertEquals(PlayerState.Playing, player.getState());
		assertTrue(player.getPosition() < 1000);
		// Index -1 sends no track index, so "next" moves on from the current track.
		send(player, player.getNextAction(), -1);
		assertEquals("C", player.getCurrentItem().title);

		// ALL_TRACKS wraps from the last to the first
		player.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertEquals(0, playToEnd(player, 2));
		assertEquals(PlayerState.Playing, player.getState());

		// SHUFFLE follows the shuffle order, and OFF stops after its last
		player.setRepeatMode(RepeatMode.OFF);
		p.shuffleMode = ShuffleMode.SHUFFLE;
		// With order 2, 0, 1 the track after index 2 is index 0, and index 1 is last, so with
		// repeat OFF the player stops after it.
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		assertEquals(0, playToEnd(player, 2));
		playToEnd(player, 1);
		assertEquals(PlayerState.Stopped, player.getState());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenusSetPersistAndTintTheModes() {
		startApp();
		final AudioService player = runner.service(AudioService.class);
		final ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		final ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// the toolbar theme's primary colour marks a mode that is on, its accent one that is off
		final ColorFilter on = new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN);
		final ColorFilter off = new PorterDuffColorFilter(0xFF607D8B, PorterDuff.Mode.SRC_IN);
		// The player's modes are saved in this preferences file under PLAYLIST_MODE and
		// REPEAT_MODE.
		final SharedPreferences saved = activity.getSharedPreferences("com.gardaria.songs.lasthits.AudioActivity", 0);

		shuffle.performClick();
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(on, shuffle.getColorFilter());
		assertEquals(ShuffleMode.SHUFFLE, player.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(off, shuffle.getColorFilter());
		assertEquals("SEQUENTIAL", saved.getString("PLAYLIST_MODE", null));

		repeat.performClick();
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(on, repeat.getColorFilter());
		assertEquals("ONE_TRACK", saved.getString("REPEAT_MODE", null));

		// the player repeats the track at its end
		row(1).performClick();
		// 5500 ms runs past the 5000 ms track, so ONE_TRACK has restarted it.
		runner.advance(5500);
		assertEquals(PlayerState.Playing, player.getState());
		assertEquals(1, player.getPlaylist().getCurrentIndex());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, player.getRepeatMode());
		assertEquals(off, repeat.getColorFilter());
	}

	@Test
	public void remoteFilePlaysFromItsCachedFileElseFromTheNetwork() throws IOException {
		final List<DataSource> sources = new ArrayList<>();
		// Records every DataSource handed to a player and reports each as 5000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			sources.add(ds);
			return new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		final AudioService player = runner.service(AudioService.class);
		remoteFiles(player);
		final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav");
		assertTrue(file.createNewFile());
		final AudioCacheMap map = new AudioCacheMap(null);
		map.setCached("http://h/a", true);
		map.setFilePath("http://h/a", file.getPath());
		AudioCacheService.registerMap("audio_cache.dat", map);
		try {
			send(player, player.getPlayAction(), 0);
			assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
			assertFalse(player.isStreaming());

			send(player, player.getPlayAction(), 1);
			assertEquals(DataSource.toDataSource("http://h/b"), sources.get(sources.size() - 1));
			assertTrue(player.isStreaming());
		} finally {
			AudioCacheService.registerMap("audio_cache.dat", null);
		}
	}

	@Test
	public void trackThatCannotPlayShowsTheErrorAsTitle() {
		// Setting this data source on a player throws, so row 2 ("City Lights") fails to start.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/files/remote1.wav"),
				new IOException("unreachable"));
		startApp();

		row(2).performClick();
		runner.settle();
		assertEquals(PlayerState.Stopped, runner.service(AudioService.class).getState());
		assertEquals(activity.getString(R.string.error_playing_track, "City Lights"), text(R.id.track_title));
	}

	private void startApp() {
		activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		runner.settle();
	}

	/**
	 * Gives the player a playlist of three remote files, A, B and C.
	 */
	private static Playlist remoteFiles(final AudioService player) {
		final Playlist p = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
				.setTracks(new String[] { "http://h/a", "http://h/b", "http://h/c" }, new String[] { "A", "B", "C" },
						null, new String[] { "remote", "remote", "remote" })
				.build();
		player.setPlaylist(p);
		return p;
	}

	/**
	 * Plays the track at index until its end and returns the index the player went on to.
	 */
	private static int playToEnd(final AudioService player, final int index) {
		// Stopping first makes every play start fresh, whatever the previous call left running.
		send(player, player.getStopAction(), -1);
		send(player, player.getPlayAction(), index);
		assertEquals(PlayerState.Playing, player.getState());
		// Moves the main looper's clock by one track length, which sets off the completion
		// handling and the advance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		return player.getPlaylist().getCurrentIndex();
	}

	private static void send(final AudioService player, final String action, final int index) {
		final Intent i = new Intent(action);
		if (index >= 0)
			i.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		// Called directly with flags 0 and start id 1; the idle that follows runs the work the
		// command posted to the main looper.
		player.onStartCommand(i, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(final int position) {
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
