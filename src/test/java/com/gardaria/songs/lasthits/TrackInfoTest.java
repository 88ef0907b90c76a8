/*
 * Tests of the track info dialog: live figures from a local StreamServer, parsing of a status
 * line, replies that fail, assets that can't be opened, and recreation of the screen. ask() drops
 * the old info dialog, sets the screen's pendingInfoItem and shows dialog 3, and info() settles
 * and returns the latest dialog. The screen's lastBadHtml and infoTask fields show whether a
 * stream that failed is asked about again.
 */
package com.gardaria.songs.lasthits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private StreamServer server;
	private AppRunner runner;
	private ActivityController<Audio597004> controller;

	@Before
	public void start() throws Exception {
		// A fresh server on a free port for each test; stop() shuts it down after the test.
		server = new StreamServer(0, new File("stubs/streamserver/files"), "radio.wav", 50, 0).start();
		runner = new AppRunner();
		controller = Robolectric.buildActivity(Audio597004.class).setup();
		runner.settle();
	}

	@After
	public void stop() {
		server.stop();
	}

	private String uri(final String path) {
		return "http://localhost:" + server.getPort() + path;
	}

	/**
	 * Asks for the info of an item as the context menu's "Track info" does. Robolectric prepares a
	 * dialog only when it first creates it (Android prepares it on every showDialog), so an earlier
	 * info dialog is dropped first.
	 */
	private void ask(final AudioItem item) {
		controller.get().removeDialog(2);
		controller.get().pendingInfoItem = item;
		controller.get().showDialog(3);
	}

	private Dialog info(final AudioItem item) {
		ask(item);
		runner.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a dialog's section, or null when the section is hidden. */
	private static String text(final Dialog dialog, final int id) {
		final TextView view = dialog.findViewById(id);
		// Hidden sections give null, so a test can assert that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The title, stream figures and description sections. */
	private static List<String> texts(final Dialog dialog) {
		return asList(text(dialog, R.id.title_text), text(dialog, R.id.shoutcast_text),
				text(dialog, R.id.description_text));
	}

	@Test
	public void streamTrackInfoShowsTheServersFigures() throws Exception {
		// The open connection with 64 bytes read is the one listener counted in the figures below.
		try (InputStream listener = new URL(uri("/stream")).openStream()) {
			listener.read(new byte[64]);
			final Dialog dialog = info(new AudioItem(uri("/stream"), "Radio", "Live", AudioItem.ItemType.STREAM));
			assertTrue(dialog.isShowing());
			assertEquals("Radio\n\nradio", text(dialog, R.id.title_text));
			assertEquals("Online\nListeners: 1 of 50\nPeak listeners: 1\nAll-time listeners: 1\nBitrate: 128 kbps",
					text(dialog, R.id.shoutcast_text));
			assertEquals("Live", text(dialog, R.id.description_text));
		}
	}

	@Test
	public void statusLineIsReadAndBadRepliesAreReportedAsFailures() throws Exception {
		final TrackMetadata m = StreamInfoTask.parseStatusLine("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
				+ "</head><body>3,1,7,100,12,192,Artist - Song, Part 2</body></html>");
		// The body's comma-separated fields map in order to current listeners, status, peak,
		// maximum, all-time and bitrate.
		assertEquals(asList(3, 1, 7, 100, 12, 192),
				asList(m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.allTimeListeners, m.bitrate));
		// Everything after the sixth comma is the description, with its own comma kept.
		assertEquals("Artist - Song, Part 2", m.getDescription());
		// Too few fields give null.
		assertNull(StreamInfoTask.parseStatusLine("<html><body>3,1,7</body></html>"));
		// A non-numeric bitrate also gives null.
		assertNull(StreamInfoTask.parseStatusLine("<html><body>3,1,7,100,12,n/a,Title</body></html>"));

		// beside /files/radio is /files/7.html, here a page that is no status line
		Files.write(new File(tmp.getRoot(), "7.html").toPath(), "<html><body>Not here</body></html>".getBytes());
		final StreamServer pages = new StreamServer(0, tmp.getRoot(), "radio.wav", 1, 0).start();
		final String base = "http://localhost:" + pages.getPort();
		// The page exists but holds no status line, so the code is BAD_STATUS_LINE.
		assertReply(base + "/files/radio", StreamInfoTask.BAD_STATUS_LINE);
		// A path the server does not serve gives NO_REPLY.
		assertReply(base + "/nothing/radio", StreamInfoTask.NO_REPLY);
		pages.stop();
		// With the server stopped, the same uri also gives NO_REPLY.
		assertReply(base + "/files/radio", StreamInfoTask.NO_REPLY);
	}

	private static void assertReply(final String uri, final int code) {
		final List<Object> replies = new ArrayList<>();
		final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.PlaylistCallback() {
			@Override
			public void onMetadata(final TrackMetadata metadata) {
			}

			@Override
			public void onResponse(final String uri, final int responseCode) {
				replies.add(uri);
				replies.add(responseCode);
			}
		});
		// doInBackground runs on the test thread; on failure it returns the shared empty metadata
		// and reports the uri and code once.
		assertSame(TrackMetadata.empty(), task.doInBackground(uri));
		assertEquals(asList(uri, code), replies);
	}

	@Test
	public void aStreamThatFailedIsShownWithItsTitleAndNotAskedAgain() {
		final AudioItem gone = new AudioItem(uri("/gone/stream"), "Gone", "Was here", AudioItem.ItemType.STREAM);
		Dialog dialog = info(gone);
		// The failed uri is remembered on the screen.
		assertEquals(gone.uri, controller.get().lastBadHtml);
		assertEquals(asList("Gone", null, "Was here"), texts(dialog));

		ask(gone);
		// Asking again about the remembered uri starts no task, yet the dialog still shows its
		// title and description.
		assertNull(controller.get().infoTask);
		runner.settle();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(asList("Gone", null, "Was here"), texts(dialog));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsTitleAndDescription() {
		final Dialog dialog = info(new AudioItem("missing.wav", "Lost", "Not packed", AudioItem.ItemType.ASSET));
		assertTrue(dialog.isShowing());
		assertEquals(asList("Lost", null, "Not packed"), texts(dialog));
	}

	@Test
	public void recreationKeepsTheDialogsAndTheirTexts() {
		final AudioItem gone = new AudioItem(uri("/gone/stream"), "Gone", "", AudioItem.ItemType.STREAM);
		info(gone);
		final AudioItem radio = new AudioItem(uri("/stream"), "Radio", "Live", AudioItem.ItemType.STREAM);
		final List<String> texts = texts(info(radio));

		// After recreation the info dialog is showing again with the same texts, and the failed
		// uri is still remembered.
		runner.rotate(controller);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(texts, texts(dialog));
		assertEquals(gone.uri, controller.get().lastBadHtml);

		// rotated while the progress dialog is up: the new screen asks again and shows the answer
		dialog.cancel();
		ask(radio);
		// The rotation comes before settling, so the request was still running on the old screen.
		runner.rotate(controller);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(texts, texts(dialog));

		// an asset's info, rotated before the new screen has its playlist back
		dialog.cancel();
		ask(new AudioItem("track1.wav", "Morning Light", "A short bundled tune.", AudioItem.ItemType.ASSET));
		// The rotation comes before settling, and the new screen still shows the asset's
		// description.
		runner.rotate(controller);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A short bundled tune.", text(dialog, R.id.description_text));
	}
}
