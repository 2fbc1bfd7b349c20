/*
 * Tests loading XMLTV guides into EpgStore from a local HTTP server and from files. A server
 * started once serves GUIDE as plain XML and as a zip. Each test writes a fresh server.prop that
 * points at it through EPG.url or EPG.files. The tests cover loading through EpgLoaderThread and
 * reading the saved epgStor folder back, loadXmltv's per-source summary and time parsing,
 * EpgLoadTime's reload point, and merging a scan file into a stored channel. GUIDE's times are
 * built from NOW, so they stay relative to the moment the class loads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Loading the programme guide from XMLTV providers and EPG scans into EpgStore.
 */
class EpgStoreTest {

	private static final long HOUR = 3600000;
	/**
	 * Now, to the second, as the guides below are written.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	/**
	 * Two channels: t1 with a programme that ended yesterday, one running now (start and stop
	 * with a +0200 offset) and one next (local time, no offset); t2 with one programme.
	 */
	private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
		+ "<channel id=\"t1\"><display-name>T&eacute;l&eacute; 1</display-name></channel>\n"
		+ "<channel id=\"t2\"><display-name>Two</display-name></channel>\n"
		+ programme("t1", time(NOW - 26 * HOUR, "GMT"), time(NOW - 25 * HOUR, "GMT"), "<title>Old</title>")
		+ programme("t1", time(NOW - HOUR / 2, "GMT+02:00"), time(NOW + HOUR / 2, "GMT+02:00"),
			"<title>Le Journal</title><desc>Nouvelles</desc><category>News</category><category>Current affairs</category>")
		+ programme("t1", time(NOW + HOUR / 2, null), time(NOW + 2 * HOUR, null), "<title>Caf&eacute; du soir</title>")
		+ programme("t2", time(NOW + HOUR, "GMT"), time(NOW + 2 * HOUR, "GMT"), "<title>Film</title>")
		+ "</tv>\n";

	/**
	 * One server shared by all tests; port 0 lets the system choose a free port, which url reads
	 * back.
	 */
	private static HttpServer m_server;
	/**
	 * Request path to response body; any other path gets a 404 with no body.
	 */
	private static Map<String, byte[]> m_served = new HashMap<String, byte[]>();

	@TempDir
	Path m_folder;

	@BeforeAll
	static void startServer() throws Exception {
		m_served.put("/guide.xml", GUIDE.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The stream must be closed before toByteArray, since closing writes the zip's central
		// directory; without it the archive is incomplete.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("guide.xml"));
			out.write(GUIDE.getBytes(StandardCharsets.UTF_8));
		}
		// The zip's single entry holds the same bytes as /guide.xml, so both parameterized cases
		// must load identical data.
		m_served.put("/guide.zip", zip.toByteArray());
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			byte[] body = m_served.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		m_server.start();
	}

	@AfterAll
	static void stopServer() {
		m_server.stop(0);
	}

	/**
	 * Formats an XMLTV time. With a zone it adds the numeric offset: NOW - HOUR/2 at 11:30 GMT in
	 * GMT+02:00 gives "yyyyMMdd133000 +0200". Without a zone it gives default-zone local time with
	 * no offset.
	 */
	private static String time(long millis, String zone) {
		SimpleDateFormat format = new SimpleDateFormat(zone == null ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss Z");
		if (zone != null) {
			format.setTimeZone(TimeZone.getTimeZone(zone));
		}
		return format.format(millis);
	}

	private static String programme(String channel, String start, String stop, String inner) {
		return "<programme start=\"" + start + "\" stop=\"" + stop + "\" channel=\"" + channel + "\">" + inner + "</programme>\n";
	}

	private static String url(String path) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
	}

	/**
	 * A data folder with these settings, made the current one.
	 */
	private void useDataFolder(String... settings) throws Exception {
		Files.write(m_folder.resolve("server.prop"), String.join("\n", settings).getBytes(StandardCharsets.ISO_8859_1));
		DataStore.setSaveFolder(m_folder.toString());
	}

	/**
	 * Writes UTF-8 text into the temporary folder and returns the file, whose path goes into
	 * EPG.files.
	 */
	private File writeFile(String name, String text) throws Exception {
		return Files.write(m_folder.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/**
	 * get() throws when no channel has the id, so an absent channel fails the test there.
	 */
	private static EpgChannel channel(String id) {
		return Arrays.stream(EpgStore.getInstance().getChannels()).filter(c -> c.getEpgChannelId().equals(id)).findFirst().get();
	}

	@ParameterizedTest
	@ValueSource(strings = {"/guide.xml", "/guide.zip"})
	void loadsProviderUrlAndKeepsItOnDisk(String path) throws Exception {
		useDataFolder("EPG.url=" + url(path));
		// run is called on the test thread, not through start, so loading has finished before the
		// checks.
		new EpgLoaderThread(false, null).run();

		DataStore.setSaveFolder(m_folder.toString()); // the next store reads epgStor/ again
		assertEquals(2, EpgStore.getInstance().getChannels().length);
		EpgChannel t1 = channel("t1");
		// The display name is written with &eacute; entities, and the test expects it decoded.
		assertEquals("Télé 1", t1.getEpgChannelName());
		GuideItem[] items = t1.getItemsAsArray();
		assertEquals(Arrays.asList("Le Journal", "Café du soir"), Arrays.asList(items[0].getName(), items[1].getName()));
		assertEquals(1, channel("t2").size());
		// The channel is also saved under epgStor as t1.sof, which is what the reloaded store
		// reads.
		assertTrue(new File(m_folder.toFile(), "epgStor/t1.sof").isFile());
	}

	@Test
	void parsesFilesAndReportsFailingSource() throws Exception {
		File guide = writeFile("guide.xml", GUIDE);
		useDataFolder("EPG.url=" + url("/missing.xml"), "EPG.files=" + guide.getPath());
		StringBuffer summary = new StringBuffer();
		EpgStore.getInstance().loadXmltv(summary, 0, 1);

		// A 404 from the URL source is reported as no data, and loading goes on to the next
		// source.
		assertTrue(summary.toString().contains("EPG.url " + url("/missing.xml") + ": no data"), summary.toString());
		// GUIDE holds four programmes and three are reported, one fewer, the same count as those
		// not yet ended.
		assertTrue(summary.toString().contains("EPG.files " + guide.getPath() + ": 2 channels, 3 programmes"), summary.toString());
		GuideItem[] items = channel("t1").getItemsAsArray();
		assertEquals(2, items.length); // the programme that ended yesterday is not kept
		// The +0200 times are converted: 13:30 +0200 is the same instant as NOW - HOUR/2 in UTC
		// milliseconds.
		assertEquals(NOW - HOUR / 2, items[0].getStart().getTime());
		assertEquals(NOW + HOUR / 2, items[0].getStop().getTime());
		// A time with no offset is read in the default zone, the same zone time used to format it,
		// so it comes back unchanged.
		assertEquals(NOW + 2 * HOUR, items[1].getStop().getTime());
		assertEquals("Nouvelles", items[0].getDescription());
		assertEquals(Arrays.asList("News", "Current affairs"), items[0].getCategories());
		assertEquals("Café du soir", items[1].getName());
	}

	@Test
	void reloadsBeforeStoredGuideEnds() throws Exception {
		long stop = NOW + 40 * 60000;
		File guide = writeFile("soon.xml", "<tv>" + programme("s1", time(NOW - HOUR, "GMT"), time(stop, "GMT"), "<title>Last</title>") + "</tv>");
		useDataFolder("EPG.files=" + guide.getPath());
		EpgStore.getInstance().loadXmltv(new StringBuffer(), 0, 1);
		// Reloads the store so the channels come from what loadXmltv saved.
		DataStore.setSaveFolder(m_folder.toString());

		EpgLoadTime loadTime = new EpgLoadTime("", "", NOW, NOW + 24 * HOUR);
		for (EpgChannel channel : EpgStore.getInstance().getChannels()) {
			// Each channel reports its latest start and stop; EpgLoadTime keeps the earliest of
			// the latest stops and that channel's name.
			loadTime.setMinEpgMaxStopTime(channel.getMaxStartTime(), channel.getMaxStopTime(), channel.getEpgChannelName());
		}
		// The next load is due 30 minutes before the earliest guide end: NOW + 40 min - 30 min =
		// NOW + 10 min.
		assertEquals(stop - 30 * 60000, loadTime.getNextSchedule());
		assertEquals("s1", loadTime.getMinEpgMaxChannelName());
	}

	@Test
	void epgScanMergesIntoStoredChannel() throws Exception {
		useDataFolder("EPG.files=" + writeFile("guide.xml", GUIDE).getPath());
		EpgStore.getInstance().loadXmltv(new StringBuffer(), 0, 1);
		// Scanned starts where Café du soir starts (NOW + 30 min), and Later begins where the
		// stored guide ends.
		File scan = writeFile("scan.xml", "<tv>"
			+ programme("t1", time(NOW + HOUR / 2, "GMT"), time(NOW + HOUR, "GMT"), "<title>Scanned</title>")
			+ programme("t1", time(NOW + 2 * HOUR, "GMT"), time(NOW + 3 * HOUR, "GMT"), "<title>Later</title>") + "</tv>");
		new EpgLoaderThread(true, scan).run();

		GuideItem[] items = channel("t1").getItemsAsArray();
		// Scanned replaces the overlapping Café du soir, Le Journal stays, and Later is added
		// after it.
		assertEquals(Arrays.asList("Le Journal", "Scanned", "Later"), Arrays.asList(items[0].getName(), items[1].getName(), items[2].getName()));
		// The scan file has no channel element, so the stored display name must survive the merge.
		assertEquals("Télé 1", channel("t1").getEpgChannelName());
	}
}
