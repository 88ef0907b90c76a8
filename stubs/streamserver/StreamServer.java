/*
 * Stand-in for the internet radio server (a SHOUTcast-style server) that the sample stream and
 * remote tracks point at; the real one can't be had here. A small HTTP server on localhost:
 *   /stream        the samples of one WAV file of its folder, looped without end at the file's own
 *                  byte rate, after one WAV header whose lengths are left open;
 *   /files/<name>  a plain file of its folder (remote1.wav, remote2.wav, ...);
 *   /7.html        the status line "current,status,peak,max,unique,bitrate,title" from its live
 *                  counters: open /stream connections, 1 while the stream file can be read (else 0),
 *                  the most connections open at once, the max setting, distinct listener addresses,
 *                  the bitrate setting (kbps) and the stream file's name without extension.
 * main() reads the settings from system properties: streamserver.port (8765; 0 picks a free port),
 * streamserver.folder (stubs/streamserver/files), streamserver.stream (radio.wav),
 * streamserver.max (32), streamserver.bitrate (0: the stream file's own).
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		final Thread thread = new Thread(runnable, "StreamServer");
		thread.setDaemon(true);
		return thread;
	});
	private final File folder;
	private final String streamFile;
	private final int maxListeners;
	private final int bitrate;
	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();

	public StreamServer(final int port, final File folder, final String streamFile, final int maxListeners,
			final int bitrate) throws IOException {
		this.folder = folder;
		this.streamFile = streamFile;
		this.maxListeners = maxListeners;
		final byte[] wav = readStreamFile();
		this.bitrate = bitrate > 0 || wav == null ? bitrate : littleEndian(wav).getInt(28) * 8 / 1000;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
		server.setExecutor(executor);
		server.createContext("/stream", this::stream);
		server.createContext("/files/", this::file);
		server.createContext("/7.html", this::status);
	}

	public StreamServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void stream(final HttpExchange exchange) throws IOException {
		final byte[] wav = readStreamFile();
		if (wav == null) {
			send(exchange, 404, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int data = 12;
		while (!new String(wav, data, 4, StandardCharsets.US_ASCII).equals("data"))
			data += 8 + littleEndian(wav).getInt(data + 4);
		littleEndian(wav).putInt(4, -1).putInt(data + 4, -1);
		data += 8;
		final int byteRate = littleEndian(wav).getInt(28);
		final int chunk = Math.max(1, byteRate / 10);
		synchronized (this) {
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
			peakListeners = Math.max(peakListeners, ++listeners);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			out.write(wav, 0, data);
			for (int at = data; !Thread.interrupted();) {
				final int count = Math.min(chunk, wav.length - at);
				out.write(wav, at, count);
				out.flush();
				at = at + count == wav.length ? data : at + count;
				Thread.sleep(count * 1000L / byteRate);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stops
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private void file(final HttpExchange exchange) throws IOException {
		final File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		final String name = file.getName().toLowerCase();
		send(exchange, 200, name.endsWith(".wav") ? "audio/wav"
				: name.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream",
				Files.readAllBytes(file.toPath()));
	}

	private void status(final HttpExchange exchange) throws IOException {
		final String line;
		synchronized (this) {
			line = listeners + "," + (new File(folder, streamFile).canRead() ? 1 : 0) + "," + peakListeners + ","
					+ maxListeners + "," + uniqueListeners.size() + "," + bitrate + ","
					+ streamFile.replaceFirst("\\.[^.]*$", "");
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private byte[] readStreamFile() {
		try {
			return Files.readAllBytes(new File(folder, streamFile).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	private static ByteBuffer littleEndian(final byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static void main(final String[] args) throws IOException {
		final StreamServer server = new StreamServer(Integer.getInteger("streamserver.port", 8765),
				new File(System.getProperty("streamserver.folder", "stubs/streamserver/files")),
				System.getProperty("streamserver.stream", "radio.wav"), Integer.getInteger("streamserver.max", 32),
				Integer.getInteger("streamserver.bitrate", 0)).start();
		System.out.println("Stream server on http://localhost:" + server.getPort() + "/");
	}
}
