/*
 * Runs one EPG scan end to end through the scheduler. The test builds a data folder with one
 * scan-enabled channel, one tuner and an engines folder copied from stubs, then calls
 * DVScheduler.schedule repeatedly: the first pass plans the scan, and later passes start and
 * finish it. It then checks three things: exactly one output file exists in xmltvInternal,
 * EpgStore holds its two programmes for two.dvb-t, and a new waiting scan replaces the finished
 * one. CaptureTaskTest supplies the polling helper and the after-test cleanup of captures.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An EPG scan that the scheduler plans, runs through the capture engine stand-in
 * stubs/capture-engine (run from the repository root, as stubs/stub.ce says) and loads into
 * EpgStore.
 */
class EpgScanTest
{
	/**
	 * Milliseconds in an hour, used to check the six-hour gap that EPGScan.hours sets.
	 */
	private static final long HOUR = 3600000;

	@TempDir
	Path m_tmp;

	@AfterEach
	void stopAll()
	{
		CaptureTaskTest.stopCaptures();
	}

	/**
	 * Returns the first EPG scan in the given state from the shared schedule list, or null when
	 * there is none.
	 */
	private static ScheduleItem scanItem(int state)
	{
		return DataStore.getInstance().getScheduleList().values().stream()
			.filter(item -> item.getType() == ScheduleItem.EPG_SCAN && item.getState() == state).findFirst().orElse(null);
	}

	@Test
	void appScanIsPlannedRunLoadedAndPlannedAgain() throws Exception
	{
		Path engines = Files.createDirectories(m_tmp.resolve("engines"));
		// Both files must sit in the folder that Capture.engine.path names.
		for (String name : new String[] {"stub.ce", "epgscan.captype"}) {
			Files.copy(Path.of("stubs", name), engines.resolve(name));
		}
		Files.writeString(m_tmp.resolve("server.prop"), "Capture.path=" + m_tmp.resolve("capture") + "\nCapture.engine.path=" + engines
			+ "\nCapture.minFreeSpace=1\nEPGScan.captureType=epgscan.captype\nEPGScan.hours=6\n");
		// The userdata path is resolved against the working directory, so the test must run from
		// the repository root.
		Files.writeString(m_tmp.resolve("channels.xml"), "<channels><channel name=\"Two\"><networktype>DVB-T</networktype>"
			+ "<frequency>514000</frequency><program_id>2</program_id><selection>0</selection><userdata>"
			+ Path.of("data", "sources", "two.ts").toAbsolutePath() + "</userdata><epgScan>true</epgScan></channel></channels>");
		Files.writeString(m_tmp.resolve("devices.xml"), "<devices><device name=\"Tuner 1\"><networktype>DVB-T</networktype></device></devices>");
		DataStore.setSaveFolder(m_tmp.toString());

		DVScheduler.schedule();
		ScheduleItem scan = scanItem(ScheduleItem.WAITING);
		assertNotNull(scan, "no scan planned");
		assertTrue(scan.isScanByApp());
		// Each poll runs another scheduler pass, because the item only moves from waiting to
		// running to finished during schedule calls.
		CaptureTaskTest.waitUntil("the scan to finish", () -> {
			DVScheduler.schedule();
			return scan.getState() == ScheduleItem.FINISHED;
		});

		// listFiles gives null when the folder was never made, which counts as zero files; the
		// scan log becomes the failure message.
		File[] outputs = new File(m_tmp.toFile(), "xmltvInternal").listFiles();
		assertEquals(1, outputs == null ? 0 : outputs.length, scan.getLog());
		// Polls because the guide appears in EpgStore some time after the scan finishes, and only
		// counts once both programmes are there.
		CaptureTaskTest.waitUntil("the scan's programmes in the guide", () -> Arrays.stream(EpgStore.getInstance().getChannels())
			.anyMatch(channel -> channel.getEpgChannelId().equals("two.dvb-t") && channel.size() == 2));
		EpgChannel channel = Arrays.stream(EpgStore.getInstance().getChannels()).filter(c -> c.getEpgChannelId().equals("two.dvb-t")).findFirst().get();
		GuideItem[] programmes = channel.getItemsAsArray();
		assertEquals(Arrays.asList("Evening News", "Film Night"), Arrays.asList(programmes[0].getName(), programmes[1].getName()));

		// the finished scan leaves the list; its next instance waits six hours on
		assertFalse(DataStore.getInstance().getScheduleList().containsKey(scan.toString()));
		ScheduleItem next = scanItem(ScheduleItem.WAITING);
		assertNotNull(next, "no next scan");
		assertTrue(next.isScanByApp());
		assertEquals("Two", next.getChannelName());
		// With EPGScan.hours=6, the next start is the old start plus 6 * 3600000 ms.
		assertEquals(scan.getStart().getTime() + 6 * HOUR, next.getStart().getTime());
	}
}
