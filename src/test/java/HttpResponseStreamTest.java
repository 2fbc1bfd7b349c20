/*
 * Drives HttpResponse's /stream/ handling. The data folder holds one channel whose userdata points
 * at a 20000-byte random file, one tuner and the engines folder, and Preview.deftype picks the
 * capture type. The first test's client throws once it holds more than 8192 bytes. The test then
 * checks that the first 4096 body bytes match the source, that the live item was aborted, and that
 * scheduler passes remove it. The second test writes a capture type with a Redirect line and
 * checks that the 302 answer names the live item's id. stopCaptures runs after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Live streams through stubs/capture-engine (started from the project folder, as stubs/stub.ce
 * names it).
 */
class HttpResponseStreamTest {

	@TempDir
	Path m_folder;

	private byte[] m_source;

	/**
	 * A data folder with one channel, one tuner and the given capture type as the preview type.
	 */
	private void setUp(String previewType) throws Exception {
		Path data = Files.createDirectories(m_folder.resolve("data"));
		Path engines = Files.createDirectories(m_folder.resolve("engines"));
		Path capture = Files.createDirectories(m_folder.resolve("capture"));
		Files.copy(Paths.get("stubs", "stub.ce"), engines.resolve("stub.ce"));
		Files.copy(Paths.get("stubs", "live.captype"), engines.resolve("live.captype"));
		// In the Redirect line, $rid becomes the live item's id, as the second test checks.
		Files.writeString(engines.resolve("redirect.captype"), "Capture Engine->stub\nFilename->$directory/$filename.ts\n"
			+ "record $rid $userdata01 \"$fullpath\"\nRedirect->http://127.0.0.1:8500/live/$rid\n");
		m_source = new byte[20000];
		// A fixed seed of 1 makes the source bytes the same on every run.
		new java.util.Random(1).nextBytes(m_source);
		Path source = Files.write(m_folder.resolve("one.ts"), m_source);
		Files.writeString(data.resolve("server.prop"), "Capture.path=" + capture + "\nCapture.engine.path=" + engines
			+ "\nPreview.deftype=" + previewType + "\ntimeshift.keepforMinutes=0\n");
		Files.writeString(data.resolve("devices.xml"), "<devices><device name=\"Tuner 1\"><networktype>DVB-T</networktype></device></devices>");
		Files.writeString(data.resolve("channels.xml"), "<channels><channel name=\"One\" number=\"1\"><networktype>DVB-T</networktype>"
			+ "<frequency>506000</frequency><bandwidth>8</bandwidth><program_id>1</program_id><selection>0</selection>"
			+ "<userdata>" + source + "</userdata></channel></channels>");
		DataStore.setSaveFolder(data.toString());
	}

	private static HashMap<String, String> headers() {
		HashMap<String, String> headers = new HashMap<String, String>();
		// HttpResponse reads the caller's address from this header, which the request reader would
		// normally put there.
		headers.put("RemoteAddress", "127.0.0.1");
		return headers;
	}

	/**
	 * Aborts what still runs and lets the scheduler stop it, as the program does.
	 */
	@AfterEach
	void stopCaptures() throws Exception {
		DataStore store = DataStore.getInstance();
		// Aborting only marks each item; a capture task leaves m_captureTasks during a scheduler
		// pass, hence the loop below.
		store.m_captureTasks.values().forEach(task -> task.getScheduleItem().abort());
		// Up to 100 passes 100 ms apart, about ten seconds, before the emptiness check fails.
		for (int i = 0; i < 100 && !store.m_captureTasks.isEmpty(); i++) {
			DVScheduler.schedule();
			Thread.sleep(100);
		}
		assertTrue(store.m_captureTasks.isEmpty());
	}

	private static ScheduleItem liveItem() {
		return DataStore.getInstance().getScheduleList().values().stream().filter(ScheduleItem::isLive).findFirst().get();
	}

	@Test
	void streamsTheLiveCaptureUntilTheClientGoesAwayThenTheCaptureStops() throws Exception {
		setUp("live.captype");
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// A client that goes away once it has 8 KB.
		OutputStream client = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The check comes before the write, so the write that passes 8192 bytes still
				// succeeds and the next one throws.
				if (received.size() > 8192) {
					throw new IOException("Broken pipe");
				}
				received.write(b, off, len);
			}
		};

		// sendResponseData returns once writing to the client fails.
		new HttpResponse("GET /stream/One HTTP/1.1", headers(), null, client, false).sendResponseData(false);

		byte[] response = received.toByteArray();
		// The body starts two chars after the first blank line, since header lines end with a
		// single \n.
		int body = new String(response, StandardCharsets.ISO_8859_1).indexOf("\n\n") + 2;
		assertTrue(new String(response, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.0 200 OK"));
		assertArrayEquals(Arrays.copyOfRange(m_source, 0, 4096), Arrays.copyOfRange(response, body, body + 4096));
		// A client that goes away must abort the live capture.
		assertTrue(liveItem().isAborted());
		stopCaptures();
		// After the stop, the live item is also gone from the schedule list.
		assertTrue(DataStore.getInstance().getScheduleList().isEmpty());
	}

	@Test
	void captureTypeWithRedirectAnswersWithItsFirstLine() throws Exception {
		setUp("redirect.captype");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		new HttpResponse("GET /stream/One HTTP/1.1", headers(), null, out, false).sendResponseData(false);

		assertTrue(out.toString(StandardCharsets.ISO_8859_1).startsWith("HTTP/1.0 302 Found\nLocation: http://127.0.0.1:8500/live/" + liveItem().getId() + "\n"));
	}
}
