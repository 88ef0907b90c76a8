/*
 * Drives the app headless under Robolectric from the command line. main starts a local stream
 * server, passes the step list to a JUnit run of Session through a system property, prints every
 * failure trace and exits with 0 or 1. Session builds the launcher screen, then handles each step
 * in the given order: it acts on views, menus, dialogs or the looper, lets AppRunner settle
 * services and background work, and prints a snapshot of the screen. An 'answer' step relies on
 * show() having recorded the last system screen the app started.
 */
package com.gardaria.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.os.Environment;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import streamserver.StreamServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android would start its launcher screen, here under Robolectric: the stand-in
 * stream server, then Audio597004 with its services. It prints what the screen shows, then runs
 * the steps it is given (separated by ';') and prints the screen after each:
 *   tap N | context N TITLE | menu ID | click ID | seek MS | wait MS | dialog-button ok|cancel |
 *   cancel-dialog | answer yes|no (the permission or settings screen) | rotate | restart
 * e.g. "tap 0; wait 2000; click pause; context 3 Track info".
 */
public final class AppHost {
	/**
	 * These are the action and extra keys of the system permission request. 'answer' compares the
	 * last started intent's action with the first key, and returns its reply under the other two.
	 */
	private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
	private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	public static void main(final String[] args) throws Exception {
		// The server is started before the session and stopped after it, so the app's requests
		// find it running during every step.
		final StreamServer server = new StreamServer(8765, new File("stubs/streamserver/files"), "radio.wav", 32, 0).start();
		// Robolectric loads the session in a class loader of its own, so the steps go by property.
		System.setProperty("apphost.steps", String.join(";", args));
		// This runs Session's single test. A step that throws comes back here as a Failure rather
		// than as an exception.
		final Result result = JUnitCore.runClasses(Session.class);
		for (final Failure f : result.getFailures())
			System.out.println(f.getTrace());
		server.stop();
		// Any failure gives exit status 1, and System.exit ends the JVM even if the run left
		// threads alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Session {
		private AppRunner runner;
		private ActivityController<Audio597004> controller;
		private Audio597004 activity;
		/**
		 * This is the last activity intent the app started, recorded by show(). It is null until
		 * the app starts one, so an 'answer' step needs an earlier step that opened a system
		 * screen.
		 */
		private Intent systemScreen;

		@Test
		public void run() {
			try {
				final String all = System.getProperty("apphost.steps", "");
				// A blank property gives no steps, so only the start screen is printed. An empty
				// piece between two ';' fails later as an unknown step.
				final List<String> steps = all.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(all.split(";"));
				runner = new AppRunner();
				// A device with storage, on which the app may not yet change system settings.
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
				// Write-settings starts denied. 'answer yes' on the settings screen is the only
				// step that switches it to allowed.
				allowWriteSettings(false);
				// setup() runs create, start, post-create and resume. settle() then lets the
				// services and tasks started there finish before the first snapshot.
				controller = Robolectric.buildActivity(Audio597004.class).setup();
				activity = controller.get();
				runner.settle();
				show("start");
				for (final String given : steps) {
					// The step is split only at the first run of spaces, so the argument may
					// contain spaces: 'context 3 Track info' gives step 'context' and argument '3
					// Track info'.
					final String[] words = given.trim().split(" +", 2);
					final String step = words[0];
					final String arg = words.length > 1 ? words[1] : "";
					switch (step) {
					case "tap":
						// row() lays the list out first, so a row that is off screen can still be
						// tapped.
						row(Integer.parseInt(arg)).performClick();
						break;
					case "context": {
						// Android prepares a managed dialog each time it is shown; Robolectric only
						// when it creates it, so a hidden info dialog is dropped to be made anew.
						final Dialog info = shadowOf(activity).getDialogById(2);
						if (info != null && !info.isShowing())
							activity.removeDialog(2);
						// parts[0] is the row and parts[1] the entry title. 'context 3' with no
						// title fails when parts[1] is read.
						final String[] parts = arg.split(" ", 2);
						final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
						row(Integer.parseInt(parts[0])).createContextMenu(menu);
						MenuItem chosen = null;
						for (int m = 0; m < menu.size(); m++) {
							System.out.println("  context entry: " + menu.getItem(m).getTitle());
							// Titles are compared exactly, and when several entries match, the
							// last one wins. Every entry is printed, so a mistyped title can be
							// corrected from the output.
							if (parts[1].contentEquals(menu.getItem(m).getTitle()))
								chosen = menu.getItem(m);
						}
						if (chosen != null)
							activity.onContextItemSelected(chosen);
						else
							System.out.println("  no context entry '" + parts[1] + "'");
						break;
					}
					case "menu":
						// id() turns a resource name such as 'refresh' into its id, and gives 0
						// for an unknown name.
						shadowOf(activity).clickMenuItem(id(arg));
						break;
					case "click":
						activity.findViewById(id(arg)).performClick();
						break;
					case "seek": {
						final SeekBar bar = activity.findViewById(R.id.seekbar);
						// The listener is called directly with fromUser true, as a drag would, but
						// the bar's own progress is not set first.
						shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(arg), true);
						break;
					}
					case "wait":
						// The looper moves in 100 ms slices and settles after each, so 'wait 250'
						// runs three slices, 300 ms in all.
						runner.advance(Long.parseLong(arg));
						break;
					case "dialog-button":
						((AlertDialog) ShadowDialog.getLatestDialog()).getButton("ok".equals(arg)
								? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
						break;
					case "cancel-dialog":
						ShadowDialog.getLatestDialog().cancel();
						break;
					case "answer": {
						// The system screen that the app opened last: the permission request or the
						// write-settings screen, answered yes or no.
						final boolean yes = "yes".equals(arg);
						// A permission reply comes back as RESULT_OK with names and grant codes.
						// Granting first makes the app's own permission check agree with the
						// reply.
						if (PERMISSIONS.equals(systemScreen.getAction())) {
							if (yes)
								shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							shadowOf(activity).receiveResult(systemScreen, Activity.RESULT_OK, new Intent()
									.putExtra(PERMISSIONS_NAMES, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
									.putExtra(PERMISSIONS_RESULTS, new int[] { yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
						} else {
							allowWriteSettings(yes);
							// The settings screen returns nothing of its own, so the app has to
							// read the app-op mode set just above.
							shadowOf(activity).receiveResult(systemScreen, Activity.RESULT_CANCELED, null);
						}
						break;
					}
					case "rotate":
						runner.rotate(controller);
						// recreate() makes a new activity instance. The field must be fetched
						// again, or later steps act on the destroyed screen.
						activity = controller.get();
						break;
					case "restart":
						// The same instance is kept through pause, stop, restart, start and
						// resume, as when the user returns from another app.
						controller.pause().stop().restart().start().resume();
						break;
					default:
						// An unknown step ends the run. The catch below prints it and rethrows, so
						// JUnit records the failure.
						throw new IllegalArgumentException("unknown step " + given);
					}
					// Each step settles before its snapshot, so the printout shows the state after
					// all the work the step triggered.
					runner.settle();
					show(given.trim());
				}
				// The screen is torn down last, and the settle lets services and tasks react to
				// its destruction before main stops the server.
				controller.pause().stop().destroy();
				runner.settle();
			} catch (final RuntimeException | Error e) {
				// The trace goes to standard output so that it appears among the snapshots.
				e.printStackTrace(System.out);
				throw e;
			}
		}

		private void allowWriteSettings(final boolean allowed) {
			// Sets the write-settings app-op for this process's uid and the app's package.
			RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS,
					Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
					allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		}

		private int id(final String name) {
			return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		}

		private View row(final int position) {
			final RecyclerView recycler = activity.findViewById(R.id.recycler);
			recycler.scrollToPosition(position);
			// scrollToPosition only records the target. Measuring and laying out at a fixed 480 by
			// 2000 makes the RecyclerView bind that row, so its view holder exists. A position
			// past the list gives no holder, and the step fails.
			recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 480, 2000);
			return recycler.findViewHolderForAdapterPosition(position).itemView;
		}

		private String text(final int id) {
			final View v = activity.findViewById(id);
			// A missing view or one that is not a TextView prints '-'.
			return v instanceof TextView ? ((TextView) v).getText().toString() : "-";
		}

		private String shown(final int id) {
			final View v = activity.findViewById(id);
			// A missing view counts as hidden.
			return v != null && v.getVisibility() == View.VISIBLE ? "shown" : "hidden";
		}

		private void show(final String step) {
			System.out.println("== after: " + step);
			System.out.println("  toolbar: " + activity.getSupportActionBar().getTitle());
			System.out.println("  now playing: '" + text(R.id.track_title) + "'  time " + text(R.id.time_current)
					+ " (" + shown(R.id.time_current) + ") / " + text(R.id.time_total));
			// The refresh line appears only while the toolbar menu holds the item. An action view
			// on the item is printed as a spinner.
			final MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			if (refresh != null)
				System.out.println("  refresh item: " + (refresh.getActionView() != null ? "spinning" : "idle")
						+ ", playlist " + Audio597004_PlaylistManager.getStatus(activity));
			final SeekBar bar = activity.findViewById(R.id.seekbar);
			System.out.println("  controls: play " + shown(R.id.play) + ", pause " + shown(R.id.pause)
					+ ", seek bar " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " (off)"));
			final PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
			final Playlist playlist = adapter != null ? adapter.playlist : null;
			for (int i = 0; playlist != null && i < playlist.size(); i++) {
				final AudioItem item = playlist.getItem(i);
				final AudioCacheService cache = runner.service(AudioCacheService.class);
				// Cache state is printed only for tracks the cache service holds, and only while
				// that service is running.
				final String cached = cache != null && cache.hasItem(item.uri)
						? " (cache: " + cache.getItem(item.uri).status + (cache.isInCache(item.uri) ? ", cached" : "") + ")" : "";
				System.out.println("  " + (playlist.isCurrentIndex(i) ? "> " : "  ") + i + " " + item.title + " [" + item.type + "] " + item.uri + cached);
			}
			for (final int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
				final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
				if (sound != null)
					System.out.println("  default sound " + type + ": " + sound);
			}
			final CharSequence toast = ShadowToast.getTextOfLatestToast();
			if (toast != null)
				System.out.println("  toast: " + toast);
			// Resetting after each print means a toast appears only under the step that raised it.
			ShadowToast.reset();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a showing dialog is printed, so a latest dialog that has been dismissed prints
			// nothing.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + shadowOf(dialog).getTitle());
				printTexts(dialog.getWindow().getDecorView(), "    ");
			}
			Intent started;
			// Every activity started since the last snapshot is printed, and the last one is kept
			// as systemScreen for 'answer'.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("  started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
				systemScreen = started;
			}
		}

		private static void printTexts(final View v, final String indent) {
			// A hidden view is skipped along with its children, and list views are skipped so
			// their rows are not printed.
			if (v.getVisibility() != View.VISIBLE || v instanceof ListView)
				return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println(indent + ((TextView) v).getText().toString().replace("\n", "\n" + indent));
			if (v instanceof android.view.ViewGroup)
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
					printTexts(((android.view.ViewGroup) v).getChildAt(i), indent);
		}
	}
}
