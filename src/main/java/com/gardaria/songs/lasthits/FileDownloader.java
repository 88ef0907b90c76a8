/*
 * Downloads files one request at a time on the IntentService worker thread and reports each step
 * as a local broadcast carrying the request's own extras. onStartCommand runs on the main thread
 * and stamps each download with a rising sequence number. A CANCEL instead stores its own number
 * for its uri in cancelledBefore, the one map both threads share. onHandleIntent checks that map
 * before connecting and before every read, and deletes any file it began but did not finish.
 */
package com.gardaria.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing a reply whose MIME type is in UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES is -1 when unknown), DOWNLOADED, CANCELLED and ERROR
 * (ERROR_MESSAGE), each echoing the request's extras. CANCEL stops the running download of
 * FROM_URI and the ones of it queued before the CANCEL.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.gardaria.songs.lasthits.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.gardaria.songs.lasthits.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.gardaria.songs.lasthits.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.gardaria.songs.lasthits.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.gardaria.songs.lasthits.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.gardaria.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.gardaria.songs.lasthits.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.gardaria.songs.lasthits.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.gardaria.songs.lasthits.extra.ERROR_MESSAGE";
	/**
	 * Order of arrival, stamped in onStartCommand: a CANCEL cancels the requests of its uri that
	 * arrived before it.
	 */
	private static final String EXTRA_SEQUENCE = "com.gardaria.songs.lasthits.FileDownloader.extra.SEQUENCE";
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * For each source uri, the sequence number of its latest CANCEL; the main thread writes it
	 * while the worker reads it.
	 */
	private final ConcurrentHashMap<String, Long> cancelledBefore = new ConcurrentHashMap<>();
	private long sequence;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Example: a download of uri A gets 1, another gets 2, and a CANCEL of A gets 3 and
			// stores 3 for A, which cancels both; a later download of A gets 4 and runs.
			++sequence;
			if (ACTION_CANCEL.equals(intent.getAction())) {
				if (fromUri != null)
					cancelledBefore.put(fromUri, sequence);
			} else {
				intent.putExtra(EXTRA_SEQUENCE, sequence);
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(final String fromUri, final long seq) {
		final Long before = cancelledBefore.get(fromUri);
		// Strictly greater: a request stamped after its uri's latest cancel runs, and a uri that
		// was never cancelled has no entry and is never cancelled.
		return before != null && before > seq;
	}

	private void broadcast(final String name, final Intent request, final Intent extras) {
		final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go in first, so a key of the same name in extras wins.
		broadcast.putExtras(request);
		if (extras != null)
			broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcastError(final Intent request, final String message) {
		broadcast("ERROR", request, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcastProgress(final Intent request, final long progress, final long total) {
		broadcast("PROGRESS", request, new Intent().putExtra(EXTRA_PROGRESS_BYTES, progress).putExtra(EXTRA_TOTAL_BYTES, total));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final long seq = intent.getLongExtra(EXTRA_SEQUENCE, 0);
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
			broadcastError(intent, getString(R.string.download_error_request));
			return;
		}
		// Cancelled while still queued: reported without opening a connection or touching the
		// file.
		if (isCancelled(fromUri, seq)) {
			broadcast("CANCELLED", intent, null);
			return;
		}

		final File file = new File(toPath);
		boolean writing = false, complete = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0)
				connection.setRequestProperty("Accept", accept);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			final int code = connection.getResponseCode();
			// Any 2xx code passes; for example 206 is accepted, while 304 or 404 ends with ERROR
			// before the file is created.
			if (code / 100 != 2) {
				broadcastError(intent, getString(R.string.download_error_http, code, fromUri));
				return;
			}
			String mimeType = connection.getContentType();
			if (mimeType != null) {
				final int semicolon = mimeType.indexOf(';');
				// Parameters and case are dropped, so "Text/HTML; charset=utf-8" becomes
				// "text/html"; refused entries match only in that lowercase form without
				// parameters.
				mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
				final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if (refused != null && refused.contains(mimeType)) {
					broadcastError(intent, getString(R.string.download_error_mime_type, mimeType, fromUri));
					return;
				}
			}

			// -1 when the server sends no length, and passed on that way as TOTAL_BYTES.
			final long total = connection.getContentLength();
			broadcast("DOWNLOADING", intent, null);
			final File dir = file.getParentFile();
			if (dir != null)
				dir.mkdirs();
			final InputStream in = connection.getInputStream();
			try {
				// Set before the FileOutputStream opens, because opening truncates any existing
				// file; from here on, an unfinished run deletes it in the finally below.
				writing = true;
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[16384];
					long done = 0, reportedAt = 0;
					int n;
					while (!isCancelled(fromUri, seq) && (n = in.read(buffer)) >= 0) {
						out.write(buffer, 0, n);
						done += n;
						final long now = SystemClock.uptimeMillis();
						// The first chunk is always reported, since done equals n only then; later
						// chunks are reported at most every PROGRESS_INTERVAL_MS, so the last
						// bytes may go unreported before DOWNLOADED.
						if (done == n || now - reportedAt >= PROGRESS_INTERVAL_MS) {
							reportedAt = now;
							broadcastProgress(intent, done, total);
						}
					}
					// Checked again because the loop also ends on a cancel; a cancel that lands
					// after the final read still counts, and the file is then deleted.
					complete = !isCancelled(fromUri, seq);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

			if (complete)
				broadcast("DOWNLOADED", intent, null);
			else
				broadcast("CANCELLED", intent, null);
		} catch (final IOException e) {
			broadcastError(intent, getString(R.string.download_error_io, fromUri, e.toString()));
		} finally {
			if (connection != null)
				connection.disconnect();
			if (writing && !complete)
				file.delete();
		}
	}
}
