/*
 * Helpers shared by the server tests. System.out is teed into the static log, which tests search
 * for expected lines, and await polls a condition until a deadline. startWebsite and startServer
 * launch the website and a world on free ports; website and http call the website with the bearer
 * token; Session logs a player in over the text login. Ports reach the code under test only
 * through system properties, so startWebsite and startServer must run before any bridge, runtime
 * or Session reads them.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Shared by the server-side tests: output capture, waits, a text login and website calls. */
final class ServerTestSupport {
	/**
	 * StringBuffer because printing threads append to it while the test thread searches it.
	 */
	static final StringBuffer log = new StringBuffer();
	static final String TOKEN = "local-preview-seltetro-sync-token";

	interface Main {
		void run() throws Exception;
	}

	private ServerTestSupport() {
	}

	/** Keeps everything printed from now on in log, still printing it. */
	static void captureOutput() {
		PrintStream original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Single bytes go through the array path, so the console and log receive the same
				// output.
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) {
				original.write(bytes, offset, length);
				// Each chunk is decoded as UTF-8 and appended to log after the original stream has
				// printed it.
				log.append(new String(bytes, offset, length, StandardCharsets.UTF_8));
			}
		}, true));
	}

	static void cleanData() throws IOException {
		File data = new File("data");
		if (data.exists()) {
			// Reverse path order deletes files before the directories that hold them, since
			// File.delete fails on a non-empty directory.
			Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		}
	}

	static int freePort() throws IOException {
		// The socket closes on return, leaving the port free for the caller to bind or, as
		// BankBridgeModesTest does, to point at with nothing listening.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void inBackground(Main main) {
		Thread thread = new Thread(() -> {
			try {
				main.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so launchers and reader loops that never return do not keep the JVM alive after
		// the tests.
		thread.setDaemon(true);
		thread.start();
	}

	static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// Polls every 200 ms; once the deadline has passed, fail throws and ends the wait with the
		// description.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(200);
		}
	}

	/** Starts the website stand-in on a free port and points the bridge at it. */
	static int startWebsite() throws IOException {
		int port = freePort();
		System.setProperty("seltetro.website.port", String.valueOf(port));
		System.setProperty("seltetro.WEBSITE_URL", "http://127.0.0.1:" + port);
		seltetro.website.WebsiteStandIn.main(new String[0]);
		return port;
	}

	/** A call to the website stand-in with the server-control token. */
	static JSONObject website(String method, String path, String body) throws IOException {
		// Paths are relative to /api/seltetro/v1/, and the URL is read on each call, so changing
		// seltetro.WEBSITE_URL redirects every later call.
		return new JSONObject(http(method, System.getProperty("seltetro.WEBSITE_URL") + "/api/seltetro/v1/" + path, body));
	}

	/** Waits until the website's answer at that path holds the text, and returns it. */
	static JSONObject awaitWebsite(String path, String text) throws Exception {
		await(text + " at " + path, 30, () -> {
			try {
				return website("GET", path, null).toString().contains(text);
			} catch (IOException e) {
				return false;
			}
		});
		return website("GET", path, null);
	}

	static String http(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Bearer " + TOKEN);
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// Error statuses return the error body instead of throwing, so callers can still parse it.
		return new String((code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A player online through the stand-in's text login listener; lines are what it received. */
	static final class Session {
		final Socket socket;
		/**
		 * Thread-safe list, since the reader thread adds lines while the test thread searches
		 * them.
		 */
		final List<String> lines = new CopyOnWriteArrayList<>();
		volatile boolean closed;

		Session(String name) throws IOException {
			// Uses the port set by startServer; the first line written is the name to log in as.
			socket = new Socket("127.0.0.1", Integer.getInteger("scaperune.port"));
			socket.getOutputStream().write((name + "\n").getBytes(StandardCharsets.UTF_8));
			inBackground(() -> {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
					}
				} catch (IOException ended) {
				}
				// Set once the stream ends or reading fails, as after a kick or a closed socket.
				closed = true;
			});
		}

		void say(String text) throws IOException {
			socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Starts a world through the launcher with the text login listener on a free port. */
	static void startServer(Main launcher) throws Exception {
		// Set before the launcher starts so its listener binds this port; the await then matches
		// the listener's log line for that port.
		System.setProperty("scaperune.port", String.valueOf(freePort()));
		inBackground(launcher);
		await("the world to start", 20, () -> log.indexOf("login listener on 127.0.0.1:" + Integer.getInteger("scaperune.port")) >= 0);
	}
}
