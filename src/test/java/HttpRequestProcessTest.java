/*
 * Runs HttpRequestProcess and HttpRequestRedirect over real loopback sockets against a data
 * folder. The capture folder holds a 20-byte recording, and its parent folder holds secret.txt.
 * exchange hands the accepted socket to the handler on its own thread, writes the raw request, and
 * reads until the handler closes the connection. The tests cover a ranged download through
 * /servefile/, a POST with lone CR line ends, a path that climbs out of the capture folder, and
 * the redirect to HTTPS.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpRequestProcessTest {

	@TempDir
	Path m_folder;

	private File m_recording;

	@BeforeEach
	void setUp() throws Exception {
		Path data = Files.createDirectories(m_folder.resolve("data"));
		Path capture = Files.createDirectories(m_folder.resolve("capture"));
		// Backslashes are doubled so a Windows path keeps them through backslash escapes when the
		// file is read.
		Files.writeString(data.resolve("server.prop"), "Capture.path=" + capture.toString().replace("\\", "\\\\") + "\n");
		// secret.txt lies outside the capture folder; it is the target of the path-leaving test.
		Files.writeString(m_folder.resolve("secret.txt"), "secret");
		m_recording = Files.writeString(capture.resolve("News 1.ts"), "0123456789abcdefghij").toFile();
		DataStore.setSaveFolder(data.toString());
	}

	/**
	 * Sends the request to the handler over a real socket and returns the whole answer.
	 */
	private static String exchange(Function<Socket, Runnable> handler, String request) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			// The handler must run on its own thread, since this thread has to write the request
			// and read the answer.
			Thread thread = new Thread(handler.apply(server.accept()));
			thread.start();
			// A ten-second read timeout makes a handler that never answers fail the test instead
			// of blocking it.
			client.setSoTimeout(10000);
			client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			// readAllBytes returns only at end of stream, when the handler closes the socket.
			String response = new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			thread.join(10000);
			return response;
		}
	}

	private static String get(String path, String headers) {
		// URLEncoder writes spaces as +, so they are changed to %20: "News 1.ts" becomes
		// "News%201.ts".
		return "GET /servefile/" + URLEncoder.encode(path, StandardCharsets.UTF_8).replace("+", "%20") + " HTTP/1.1\r\nHost: localhost:8420\r\n" + headers + "\r\n";
	}

	@Test
	void servesARangeOfARecording() throws Exception {
		String response = exchange(socket -> new HttpRequestProcess(socket, 65536, false), get(m_recording.getPath(), "Range: bytes=0-9\r\n"));

		assertTrue(response.startsWith("HTTP/1.1 206 Partial Content"));
		assertTrue(response.contains("Content-Range: bytes 0-9/20"));
		// The body after the blank line is the first ten bytes of the recording.
		assertTrue(response.endsWith("\n\n0123456789"));
	}

	@Test
	void bodyAfterLoneCarriageReturnsKeepsItsFirstByte() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured so the handler's log line about the body length can be checked.
		System.setOut(new PrintStream(log, true));
		try {
			// Lone CRs end each line; the body "abcde" must be read as all 5 bytes, not with its
			// first byte taken as part of the line end.
			String response = exchange(socket -> new HttpRequestProcess(socket, 65536, false), "POST /form HTTP/1.1\rContent-Length: 5\r\rabcde");

			assertTrue(response.startsWith("HTTP/1.0 404 Not Found"));
		}
		finally {
			System.setOut(stdout);
		}
		assertTrue(log.toString().contains("content of 5 bytes"), log.toString());
	}

	@Test
	void pathLeavingTheCaptureFolderIsNotFound() throws Exception {
		// The path names the capture folder, then .., then secret.txt, so it resolves outside the
		// capture folder.
		String path = m_recording.getParent() + File.separator + ".." + File.separator + "secret.txt";

		String response = exchange(socket -> new HttpRequestProcess(socket, 65536, false), get(path, ""));

		assertTrue(response.startsWith("HTTP/1.0 404 Not Found"));
	}

	@Test
	void redirectSendsToHttpsAndPassesDownloadsWhenAllowed() throws Exception {
		// The redirect keeps the host name from the Host header but replaces its port 8420 with
		// 8443.
		String redirect = exchange(socket -> new HttpRequestRedirect(socket, 8443, true, 65536, false), "GET /index.html HTTP/1.1\r\nhost: localhost:8420\r\n\r\n");
		String download = exchange(socket -> new HttpRequestRedirect(socket, 8443, true, 65536, false), get(m_recording.getPath(), ""));

		assertTrue(redirect.startsWith("HTTP/1.0 302"));
		assertTrue(redirect.contains("Location: https://localhost:8443/index.html\n"));
		// With the last-but-one flag true, /servefile/ downloads are served directly instead of
		// redirected.
		assertTrue(download.startsWith("HTTP/1.1 200 OK"));
		assertTrue(download.endsWith("\n\n0123456789abcdefghij"));
	}
}
