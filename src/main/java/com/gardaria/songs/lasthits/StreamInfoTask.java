package com.gardaria.songs.lasthits;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream's status line from the 7.html page beside the stream
 * ("currentlisteners,status,peak,max,unique,bitrate,song title" in an HTML body) and hands on its
 * figures, the song title as description; a failed read hands on TrackMetadata.empty().
 */
final class StreamInfoTask extends TrackInfoLoader<String> {
	/**
	 * Told of the reply first (onResponse with the stream uri given to execute and its code), then
	 * of what is handed on (onMetadata, on the main thread).
	 */
	interface PlaylistCallback {
		void onMetadata(TrackMetadata metadata);

		void onResponse(String uri, int responseCode);
	}

	/** No reply: the status page could not be reached, or answered with an HTTP code other than 200. */
	static final int NO_REPLY = -1;
	/** A reply whose body is not a status line of seven fields with six whole numbers first. */
	static final int BAD_STATUS_LINE = -3;

	private final PlaylistCallback playlistCallback;

	StreamInfoTask(final PlaylistCallback callback) {
		super(callback::onMetadata);
		playlistCallback = callback;
	}

	/** Reports 200 for a good status line, else NO_REPLY or BAD_STATUS_LINE. */
	@Override
	protected TrackMetadata doInBackground(final String... uris) {
		String html = null;
		try {
			final HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(uris[0]), "7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					html = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			html = null;
		}
		final TrackMetadata metadata = html == null ? null : parseStatusLine(html);
		playlistCallback.onResponse(uris[0],
				html == null ? NO_REPLY : metadata == null ? BAD_STATUS_LINE : HttpURLConnection.HTTP_OK);
		return metadata != null ? metadata : TrackMetadata.empty();
	}

	/** The figures of a status line with its tags stripped, or null when it isn't one. */
	static TrackMetadata parseStatusLine(final String html) {
		final String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		final TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.allTimeListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		metadata.description = fields[6].trim();
		return metadata;
	}

	private static String read(final InputStream in) throws IOException {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			final StringBuilder text = new StringBuilder();
			final char[] buffer = new char[1024];
			for (int n; (n = reader.read(buffer)) > 0;)
				text.append(buffer, 0, n);
			return text.toString();
		}
	}
}
