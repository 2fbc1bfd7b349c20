/*
 * Tests recording schedule items end to end with the stub capture engine. Before each test, a
 * temporary data folder gets engine and capture-type files copied from stubs/, source streams from
 * data/sources, five channels (two sharing a frequency, plus a group of two), two DVB-T tuners,
 * and server.prop; DataStore.setSaveFolder then loads it all. Tests start captures either directly
 * through CaptureTask or through DVScheduler.schedule(), then poll with waitUntil. After each
 * test, stopCaptures ends every task in DataStore.m_captureTasks so that no engine process
 * outlives its test. AroundRecordingTest reuses stopCaptures and waitUntil.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of recording a schedule item: CaptureTask with CaptureDeviceList, CaptureProcess and
 * CaptureFile, through the capture engine stand-in stubs/capture-engine (run from the repository
 * root, as the stubs/stub.ce initial command says).
 */
class CaptureTaskTest
{
	@TempDir
	Path m_tmp;

	private Path m_capture;
	private byte[] m_one;

	@BeforeEach
	void dataFolder() throws Exception
	{
		Path engines = Files.createDirectories(m_tmp.resolve("engines"));
		// record.captype is the default capture type, epgscan.captype is used for the scan item,
		// and short.captype is written below.
		for (String name : new String[] {"stub.ce", "record.captype", "epgscan.captype"}) {
			Files.copy(Path.of("stubs", name), engines.resolve(name));
		}
		// a recording the engine finishes by itself after 100 bytes
		Files.writeString(engines.resolve("short.captype"),
			"Capture Engine->stub\nFilename->$directory/$filename.ts\nrecord $rid $userdata01 \"$fullpath\" 100\n");
		m_capture = m_tmp.resolve("capture");
		Path sources = Files.createDirectories(m_tmp.resolve("sources"));
		// Kept so the recorded bytes can be compared with the source.
		m_one = Files.readAllBytes(Path.of("data", "sources", "one.ts"));
		Files.write(sources.resolve("one.ts"), m_one);
		Files.copy(Path.of("data", "sources", "two.ts"), sources.resolve("two.ts"));
		// gone.ts is deleted during a test so its recording fails.
		Files.writeString(sources.resolve("gone.ts"), "a short broadcast that is taken away\n");

		writeSettings(m_capture.toString(), "Max Space");
		// One and Gone share frequency 506000, while Two and Three each have their own; Both
		// groups One and Two.
		Files.writeString(m_tmp.resolve("channels.xml"), "<channels>"
			+ channel("One", 506000, 1, sources.resolve("one.ts"))
			+ channel("Gone", 506000, 3, sources.resolve("gone.ts"))
			+ channel("Two", 514000, 2, sources.resolve("two.ts"))
			+ channel("Three", 522000, 4, sources.resolve("one.ts"))
			+ "<channel name=\"Both\"><networktype>DVB-T</networktype><childchannel>One</childchannel><childchannel>Two</childchannel></channel>"
			+ "</channels>");
		Files.writeString(m_tmp.resolve("devices.xml"), "<devices>"
			+ "<device name=\"Tuner 1\"><networktype>DVB-T</networktype></device>"
			+ "<device name=\"Tuner 2\"><networktype>DVB-T</networktype></device>"
			+ "</devices>");
		DataStore.setSaveFolder(m_tmp.toString());
	}

	private void writeSettings(String capturePath, String pathSelection) throws Exception
	{
		// Newlines become "\n" escapes, so several folders fit on one property line and are read
		// back as separate lines.
		Files.writeString(m_tmp.resolve("server.prop"),
			"Capture.path=" + capturePath.replace("\n", "\\n") + "\n"
			+ "Capture.pathSelection=" + pathSelection + "\n"
			+ "Capture.engine.path=" + m_tmp.resolve("engines") + "\n"
			+ "Capture.deftype=record.captype\n"
			+ "Capture.minFreeSpace=1\n"
			+ "Capture.details=same, end\n"
			+ "EPGScan.hours=6\n");
		// Reloads the store so the rewritten settings take effect.
		DataStore.setSaveFolder(m_tmp.toString());
	}

	private static String channel(String name, int frequency, int programId, Path source)
	{
		return "<channel name=\"" + name + "\"><networktype>DVB-T</networktype><frequency>" + frequency
			+ "</frequency><program_id>" + programId + "</program_id><selection>0</selection><userdata>"
			+ source + "</userdata></channel>";
	}

	/**
	 * Ends every running capture, so no engine outlives its test.
	 */
	@AfterEach
	void stopAll()
	{
		stopCaptures();
	}

	/**
	 * Aborts and stops every capture still running.
	 */
	static void stopCaptures()
	{
		DataStore store = DataStore.getInstance();
		for (CaptureTask task : store.m_captureTasks.values()) {
			// Marks the item aborted first, then runs isFinished and stopCapture in the same order
			// as the end-of-capture loop below.
			task.getScheduleItem().abort();
			task.isFinished();
			task.stopCapture();
		}
	}

	private static ScheduleItem item(String name, String channel)
	{
		// Starts now, lasts one minute and never repeats; the $schedulename pattern makes the file
		// name equal the item name.
		ScheduleItem item = new ScheduleItem(name, channel, new Date(), 1, ScheduleItem.ONCE);
		item.setFilePattern("$schedulename");
		DataStore.getInstance().addScheduleItem(item);
		return item;
	}

	private static CaptureTask start(ScheduleItem item) throws Exception
	{
		CaptureTask task = new CaptureTask(item);
		task.startCapture();
		return task;
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void waitUntil(String what, Condition condition) throws Exception
	{
		// Polls every 50 ms and fails the test with the given description after 20 seconds.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	@Test
	void scheduledItemIsRecordedFromTheEngine() throws Exception
	{
		DataStore store = DataStore.getInstance();
		ScheduleItem item = item("News", "One");

		DVScheduler.schedule();
		// The running tasks are keyed by item.toString(), which is the item id.
		waitUntil("the start", () -> store.m_captureTasks.containsKey(item.toString()));
		CaptureTask task = store.m_captureTasks.get(item.toString());
		assertEquals(ScheduleItem.RUNNING, item.getState());
		File file = new File(task.getCaptureFile().getFullPath());
		assertEquals(m_capture.resolve("News.ts").toFile().getAbsolutePath(), file.getAbsolutePath());
		// Waiting for more than 4096 bytes shows that the engine keeps writing.
		waitUntil("a second chunk", () -> file.length() > 4096);

		item.abort();
		// After abort, a scheduler pass ends the capture and removes the task.
		DVScheduler.schedule();
		assertEquals(ScheduleItem.FINISHED, item.getState(), item.getLog());
		assertFalse(store.m_captureTasks.containsKey(item.toString()));
		// the engine is gone and the device free again
		assertEquals(0, CaptureDeviceList.getInstance().getDeviceAt(0).getStatus());

		byte[] recorded = Files.readAllBytes(file.toPath());
		assertTrue(recorded.length >= 4096);
		// The first 4096 recorded bytes must equal the start of the source stream.
		assertArrayEquals(Arrays.copyOf(m_one, 4096), Arrays.copyOf(recorded, 4096));
		// The details file comes from the Capture.details setting.
		String details = Files.readString(m_capture.resolve("News.txt"));
		assertTrue(details.contains("Tuner 1") && details.contains("News.ts"), details);
	}

	@Test
	void deviceIsChosenByStatusAndSetting() throws Exception
	{
		CaptureDeviceList devices = CaptureDeviceList.getInstance();

		// an EPG scan leaves its device idle once the scan is done
		ScheduleItem scanItem = item("Scan", "Two");
		scanItem.setCaptureType("epgscan.captype");
		CaptureTask scan = start(scanItem);
		// With every device free, the first tuner takes the scan.
		assertEquals("Tuner 1", scan.getCardName(), scanItem.getLog());
		assertEquals(1, devices.getDeviceAt(0).getStatus());
		assertTrue(devices.getDeviceAt(0).isEpgScan());

		// another setting: a free device comes before retuning the idle one
		CaptureTask one = start(item("First", "One"));
		assertEquals("Tuner 2", one.getCardName());
		assertEquals(2, devices.getDeviceAt(1).getStatus());

		// the setting of the idle device: it records alongside the scan
		CaptureTask two = start(item("Second", "Two"));
		assertEquals("Tuner 1", two.getCardName());
		assertEquals(2, devices.getDeviceAt(0).getStatus());
		assertFalse(devices.getDeviceAt(0).isEpgScan());

		// the setting of a capturing device: it records a second channel
		CaptureTask gone = start(item("Third", "Gone"));
		assertEquals("Tuner 2", gone.getCardName());

		// a third setting while both are busy: the item waits for a retry
		ScheduleItem three = item("Fourth", "Three");
		// startCapture returns the status code instead of throwing, and the item stays WAITING so
		// it can be tried again.
		assertEquals(CaptureTask.STATUS_NO_DEVICE_AVAILABLE, new CaptureTask(three).startCapture());
		assertEquals(ScheduleItem.WAITING, three.getState());
	}

	@Test
	void groupChannelTakesTheMemberWithTheBestDevice() throws Exception
	{
		// all free: the first member on the first device
		ScheduleItem first = item("Group", "Both");
		CaptureTask task = start(first);
		assertEquals("One", first.getRunningChannel().getName(), first.getLog());
		assertEquals("Tuner 1", task.getCardName());
		// Frees both tuners before the second case.
		stopAll();

		// a device already capturing a member's setting wins over a free one
		start(item("Running", "Two"));
		ScheduleItem second = item("Group", "Both");
		task = start(second);
		assertEquals("Two", second.getRunningChannel().getName(), second.getLog());
		assertEquals("Tuner 1", task.getCardName());
	}

	@Test
	void takenNamesGetANumber() throws Exception
	{
		Files.createDirectories(m_capture);
		// A file Show.ts already exists, so the two captures get Show-2 and Show-3.
		Files.writeString(m_capture.resolve("Show.ts"), "old");

		CaptureTask second = start(item("Show", "One"));
		CaptureTask third = start(item("Show", "One"));
		assertEquals("Show-2", second.getCaptureFile().getName());
		assertEquals("Show-3", third.getCaptureFile().getName());
		assertTrue(third.getCaptureFile().getFullPath().endsWith("Show-3.ts"));
	}

	@Test
	void captureFolderIsChosenByTheRule() throws Exception
	{
		// /dev/shm is a different file system, so the two folders report different free space.
		Assumptions.assumeTrue(new File("/dev/shm").isDirectory(), "needs a second file system");
		File shm = Files.createTempDirectory(Path.of("/dev/shm"), "capture").toFile();
		try {
			File disk = m_tmp.resolve("disk").toFile();
			disk.mkdirs();
			// the folder with less free space is listed first
			File small = shm.getFreeSpace() < disk.getFreeSpace() ? shm : disk;
			File big = (small == shm ? disk : shm);
			String paths = small + "\n" + big;

			writeSettings(paths, "Max Space");
			// Max Space picks the folder with more free space, and Sequential picks the first one
			// listed.
			assertEquals(big.getPath(), start(item("Max", "One")).getCaptureFile().getDirectory());
			stopAll();

			writeSettings(paths, "Sequential");
			assertEquals(small.getPath(), start(item("Sequential", "One")).getCaptureFile().getDirectory());
			stopAll();

			// each running capture counts for its folder
			writeSettings(m_tmp.resolve("a") + "\n" + m_tmp.resolve("b"), "Evenly Distributed");
			assertEquals(m_tmp.resolve("a").toString(), start(item("Even1", "One")).getCaptureFile().getDirectory());
			assertEquals(m_tmp.resolve("b").toString(), start(item("Even2", "One")).getCaptureFile().getDirectory());
			// Evenly Distributed counts the captures running in each folder, so the third capture
			// goes back to "a" (a, b, a).
			assertEquals(m_tmp.resolve("a").toString(), start(item("Even3", "Two")).getCaptureFile().getDirectory());
		}
		finally {
			stopAll();
			// The folder on /dev/shm is outside the temporary directory, so it is removed by hand.
			for (File file : shm.listFiles()) {
				file.delete();
			}
			shm.delete();
		}
	}

	@Test
	void captureEndsOnEngineErrorFinishedMessageOrStopTime() throws Exception
	{
		ScheduleItem error = item("Error", "Gone");
		ScheduleItem finished = item("Finished", "One");
		finished.setCaptureType("short.captype");
		ScheduleItem timed = item("Timed", "Two");
		// This stop time is 1.5 seconds away, so the clock ends this capture.
		timed.setStop(System.currentTimeMillis() + 1500);
		CaptureTask[] tasks = {start(error), start(finished), start(timed)};
		for (CaptureTask task : tasks) {
			assertEquals(ScheduleItem.RUNNING, task.getScheduleItem().getState(), task.getScheduleItem().getLog());
		}
		// the broadcast of "Gone" goes away while it is recorded
		Files.delete(m_tmp.resolve("sources").resolve("gone.ts"));

		boolean[] ended = new boolean[tasks.length];
		waitUntil("every capture to end", () -> {
			for (int i = 0; i < tasks.length; i++) {
				// Each task is stopped once, on the first poll that finds it finished.
				if (!ended[i] && tasks[i].isFinished()) {
					tasks[i].stopCapture();
					ended[i] = true;
				}
			}
			return ended[0] && ended[1] && ended[2];
		});

		// an engine error restarts the item
		assertEquals(ScheduleItem.WAITING, error.getState(), error.getLog());
		assertTrue(error.getLog().contains("Capture not running, will restart"), error.getLog());
		// the engine's finished message ends it after its 100 bytes
		assertEquals(ScheduleItem.FINISHED, finished.getState(), finished.getLog());
		// The engine stops at the 100 bytes that short.captype asks for.
		assertEquals(100, new File(tasks[1].getCaptureFile().getFullPath()).length());
		// the clock ends it
		assertEquals(ScheduleItem.FINISHED, timed.getState(), timed.getLog());
		assertTrue(timed.getLog().contains("Action Finished"), timed.getLog());
	}

	@Test
	void rollingItemsGetTheirNextInstance() throws Exception
	{
		// a Friday evening a week ahead
		Calendar friday = Calendar.getInstance();
		// Moving a week ahead and then to Friday keeps the start in the future, so
		// createNextInstance steps exactly once; minutes and seconds stay those of now.
		friday.add(Calendar.DATE, 7);
		friday.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		friday.set(Calendar.HOUR_OF_DAY, 20);
		// WEEKDAY goes from Friday to Monday, three days; EPG_SCAN steps by the EPGScan.hours=6
		// set in server.prop.
		int[][] expected = {
			{ScheduleItem.DAILY, Calendar.DATE, 1},
			{ScheduleItem.WEEKLY, Calendar.DATE, 7},
			{ScheduleItem.WEEKDAY, Calendar.DATE, 3},
			{ScheduleItem.MONTHLY, Calendar.MONTH, 1},
			{ScheduleItem.EPG_SCAN, Calendar.HOUR_OF_DAY, 6},
		};
		for (int[] rule : expected) {
			ScheduleItem item = new ScheduleItem("Rolling", "One", friday.getTime(), 30, rule[0]);
			Calendar calendar = Calendar.getInstance();
			ScheduleItem next = item.createNextInstance(calendar);

			Calendar start = (Calendar) friday.clone();
			start.add(rule[1], rule[2]);
			assertEquals(start.getTime(), next.getStart(), "type " + rule[0]);
			assertEquals(30 * 60000L, next.getStop().getTime() - next.getStart().getTime());
			// The calendar passed in is set to the new start, and the copy gets an id of its own.
			assertEquals(next.getStart(), calendar.getTime());
			assertNotEquals(item.getId(), next.getId());
		}
	}

	@Test
	void itemsDueTogetherWaitForTheirPreTasksSideBySideOnTwoTuners() throws Exception
	{
		// The pre task sleeps for two seconds before each capture.
		Files.writeString(m_tmp.resolve("tasks.xml"), "<tasks><task name=\"pre\" runasuser=\"false\">sleep 2</task></tasks>");
		Files.writeString(m_tmp.resolve("server.prop"), Files.readString(m_tmp.resolve("server.prop")) + "Tasks.PreTask=pre\n");
		DataStore.setSaveFolder(m_tmp.toString());
		DataStore store = DataStore.getInstance();
		item("News", "One");
		item("Film", "Two");
		long begin = System.currentTimeMillis();

		DVScheduler.schedule();

		waitUntil("both starts", () -> store.m_captureTasks.size() == 2);
		// Both captures started within 3.5 seconds, so the two 2-second pre tasks ran side by side
		// rather than one after the other.
		assertTrue(System.currentTimeMillis() - begin < 3500);
		assertEquals(2, CaptureDeviceList.getInstance().getDeviceAt(0).getStatus());
		assertEquals(2, CaptureDeviceList.getInstance().getDeviceAt(1).getStatus());
	}

	@Test
	void itemWhoseSlotPassedEndsInErrorAndRolls() throws Exception
	{
		DataStore store = DataStore.getInstance();
		// An hour ago plus 59 minutes gives a stop one minute in the past.
		Date start = new Date(System.currentTimeMillis() - 3600000);
		ScheduleItem daily = new ScheduleItem("Daily", "One", start, 59, ScheduleItem.DAILY);
		ScheduleItem once = new ScheduleItem("Once", "One", start, 59, ScheduleItem.ONCE);
		store.addScheduleItem(daily);
		store.addScheduleItem(once);

		DVScheduler.schedule();

		assertEquals(ScheduleItem.ERROR, daily.getState());
		assertEquals(ScheduleItem.ERROR, once.getState());
		assertEquals("Time passed without a recording", daily.getStatus());
		Calendar next = Calendar.getInstance();
		next.setTime(start);
		next.add(Calendar.DATE, 1);
		// Only the daily item gets a waiting copy, one day after its start; the once item gets
		// none.
		List<ScheduleItem> waiting = store.getScheduleList().values().stream().filter(item -> item.getState() == ScheduleItem.WAITING).toList();
		assertEquals(1, waiting.size());
		assertEquals(next.getTime(), waiting.get(0).getStart());
		// The ERROR state, 3, is saved to schedules.xml.
		assertTrue(Files.readString(m_tmp.resolve("schedules.xml")).contains("<state>3</state>"));
	}
}
