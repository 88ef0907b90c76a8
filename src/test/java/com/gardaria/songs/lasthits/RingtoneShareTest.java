/*
 * Robolectric tests of the screen's share action and of the context-menu entries that make a track
 * the ringtone, notification or alarm sound. startApp launches the screen with storage mounted and
 * records the last segment of each RINGTONE_SET or ERROR broadcast from the ringtone service in
 * reports. Tests check that list, toasts, started intents and the default sound uris that
 * RingtoneManager returns. Storage permission and the write-settings app op are set before an
 * entry is chosen, and the helpers answer the permission request and the settings screen in the
 * same way the system does.
 */
package com.gardaria.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
	/**
	 * Relative to the working directory; the stream server serves these files, and one test
	 * compares a copied sound with them byte for byte.
	 */
	private static final File FILES = new File("stubs/streamserver/files");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> reports = new ArrayList<>();
	private AppRunner runner;
	private Audio597004 activity;

	@Before
	public void startApp() {
		runner = new AppRunner();
		// Set before the screen starts; one test changes it to read-only and restores it
		// afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Audio597004.class).setup().get();
		runner.settle();
		final IntentFilter filter = new IntentFilter("com.gardaria.songs.lasthits.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.gardaria.songs.lasthits.SetRingtoneService.ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Keeps the part after the last dot, so reports hold "RINGTONE_SET" or "ERROR".
				reports.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@Test
	public void menuShareSendsTheNowPlayingTextOrTheScreenTitle() {
		// With no track playing, the share text falls back to the screen title.
		assertEquals("Listening to Last Hits", menuShare());

		// Row 2 is the first remote file, and once it plays, its uri is appended to the text.
		activity.onTrackClick(2);
		runner.settle();
		assertEquals("Listening to City Lights http://localhost:8765/files/remote1.wav", menuShare());
	}

	@Test
	public void rowShareSendsTitleAlbumArtistYearAndOnlyAShareableUri() {
		// The row's item is changed in place, since Share reads album, artist and year from it at
		// the time of the click.
		final AudioItem remote = playlist().getItem(2);
		remote.album = "Skyline";
		remote.artist = "The Band";
		remote.year = "2001";
		choose(2, "Share");
		assertEquals("Listening to City Lights (Skyline, The Band, 2001) http://localhost:8765/files/remote1.wav",
				sentText());

		// Row 0 is an asset, and no uri follows its title.
		choose(0, "Share");
		assertEquals("Listening to Morning Light", sentText());
	}

	@Test
	public void assetTrackBecomesTheDefaultOfEachSound() throws IOException {
		// Both rights are granted up front, so no dialog or settings screen gets between the
		// choice and the service.
		grant(true, true);
		final byte[] asset = read(app.getAssets().open("track1.wav"));
		// The arrays are indexed in parallel by i: menu entry, RingtoneManager type, expected
		// folder, and the flag column for that type.
		final String[] entries = { "Set as ringtone", "Set as notification sound", "Set as alarm sound" };
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM };
		final String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS };
		final String[] columns = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM, MediaStore.MediaColumns.DATA };
		for (int i = 0; i < types.length; i++) {
			choose(0, entries[i]);
			runner.settle();
			final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertNotNull(entries[i], sound);
			// The new default sound holds exactly the asset's bytes.
			assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
			try (Cursor c = app.getContentResolver().query(sound, columns, null, null, null)) {
				c.moveToFirst();
				for (int f = 0; f < 3; f++)
					assertEquals(entries[i] + " " + columns[f], f == i ? 1 : 0, c.getInt(f));
				// The DATA path's parent folder is the standard directory for that sound type.
				assertEquals(folders[i], new File(c.getString(3)).getParentFile().getName());
			}
		}
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), reports);
	}

	@Test
	public void remoteFileIsCopiedOverHttpAndAMissingOneIsReportedAsError() throws IOException {
		// Port 0 makes the server take a free port, which getPort() then reports.
		final StreamServer server = new StreamServer(0, FILES, "radio.wav", 1, 0).start();
		try {
			final String base = "http://localhost:" + server.getPort() + "/files/";
			// Starts the service directly with a remote item, without going through the menu.
			setRemoteSound(base + "remote1.wav", RingtoneManager.TYPE_NOTIFICATION);
			final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
			assertArrayEquals(Files.readAllBytes(new File(FILES, "remote1.wav").toPath()),
					read(app.getContentResolver().openInputStream(sound)));

			// A file the server does not have ends in ERROR rather than a second RINGTONE_SET.
			setRemoteSound(base + "missing.wav", RingtoneManager.TYPE_NOTIFICATION);
			assertEquals(List.of("RINGTONE_SET", "ERROR"), reports);
			// After the failure, the default notification sound is still the one set before it.
			assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		} finally {
			server.stop();
		}
	}

	@Test
	public void setTrackAsSoundRefusesWithoutStorageForStreamsAndRingtonesWithoutPhone() {
		grant(true, true);
		// With read-only storage the screen refuses with a toast and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		choose(0, "Set as alarm sound");
		assertEquals("Unable to set the alarm sound: no storage available", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Row 3 is the live stream, which can't become a sound.
		choose(3, "Set as notification sound");
		assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

		// The phone goes away while the menu, built with the ringtone entry, is open.
		final MenuItem ringtone = entry(0, "Set as ringtone");
		// The phone type changes only after the menu has been built, so the stale entry is still
		// selected.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		activity.onContextItemSelected(ringtone);
		assertEquals("Unable to set a ringtone on a device without phone service", ShadowToast.getTextOfLatestToast());
		// A menu built now no longer has the ringtone entry.
		assertNull(entry(0, "Set as ringtone"));

		runner.settle();
		// None of the refusals reached the service, so even after settling there are no reports.
		assertEquals(List.of(), reports);
	}

	@Test
	public void refusedStoragePermissionSetsNothingAndAGrantSetsThePendingTrack() {
		grant(false, true);
		// With a rationale to show, the screen asks for confirmation before it requests the
		// permission.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(1, "Set as notification sound");
		confirm();
		// A denial sets nothing.
		answerPermission(PackageManager.PERMISSION_DENIED);
		runner.settle();
		assertEquals(List.of(), reports);

		// Without the rationale the request goes out at once; the grant sets the track now pending.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
		choose(0, "Set as notification sound");
		// The grant sets row 0's track, the one pending when the request went out.
		answerPermission(PackageManager.PERMISSION_GRANTED);
		runner.settle();
		assertEquals(List.of("RINGTONE_SET"), reports);
		assertEquals("track1.wav", displayName(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void refusedWriteSettingsScreenSetsNothingAndAGrantThereGoesOn() {
		grant(true, false);
		choose(1, "Set as alarm sound");
		confirm();
		// The screen sends the user to the system page that lets this package write settings.
		final Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
		assertEquals("package:com.gardaria.songs.lasthits", screen.getDataString());
		// A cancelled return from that page sets nothing.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		runner.settle();
		assertEquals(List.of(), reports);

		choose(0, "Set as alarm sound");
		confirm();
		// The app op is allowed before the result comes back, as it would be after the user's
		// consent on that page.
		allowWriteSettings(true);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		runner.settle();
		assertEquals(List.of("RINGTONE_SET"), reports);
		assertEquals("track1.wav", displayName(RingtoneManager.TYPE_ALARM));
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's follow-up work is posted to the main looper, so it has to be idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the screen's storage permission request as the system's permission dialog does. */
	private void answerPermission(final int result) {
		// Robolectric records a permission request as an activity started for result, which is
		// answered here with the same extras the system's dialog returns.
		final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result }));
	}

	/** Starts the service on a remote track as the screen starts it. */
	private void setRemoteSound(final String uri, final int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.gardaria.songs.lasthits.SetRingtoneService.AUDIO_ITEM",
						new AudioItem(uri, "Remote", null, AudioItem.ItemType.REMOTE_FILE))
				.putExtra("com.gardaria.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra("com.gardaria.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);
		// settle() runs the service's work and the broadcast it sends before reports are read.
		app.startService(intent);
		runner.settle();
	}

	private Playlist playlist() {
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
				.getAdapter()).playlist;
	}

	private void grant(final boolean storage, final boolean settings) {
		// Storage is a runtime permission, whereas write-settings is an app op set in
		// allowWriteSettings.
		if (storage)
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		else
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		allowWriteSettings(settings);
	}

	private void allowWriteSettings(final boolean allowed) {
		// MODE_ERRORED is used as the refusal, MODE_ALLOWED as the grant.
		app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The entry of a row's context menu with this title, or null when the menu has none. */
	private MenuItem entry(final int row, final String title) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// A fresh menu is built on each call, so it reflects the current phone and storage state.
		activity.populateContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++)
			if (title.contentEquals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		return null;
	}

	private void choose(final int row, final String title) {
		activity.onContextItemSelected(entry(row, title));
	}

	private String menuShare() {
		shadowOf(activity).clickMenuItem(R.id.share);
		return sentText();
	}

	private String sentText() {
		// Each call consumes the next started intent, so successive shares are read in order.
		final Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private String displayName(final int type) {
		// Reads the display name of the row that the current default sound uri points to.
		try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private static byte[] read(final InputStream in) throws IOException {
		try (InputStream stream = in) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads in 8 KiB chunks until read returns -1, and try-with-resources closes the
			// stream even if a read fails.
			final byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}
}
