import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a capture type file (CaptureTask.getFullFileName) into the CaptureFile's command
 * templates and the task's stop command.
 */
class CaptureTypeFileTest
{
	@TempDir
	Path m_tmp;

	@BeforeEach
	void dataFolder() throws Exception
	{
		// Both capture types name the engine "stub", so its file has to sit in this engines
		// folder.
		Path engines = Files.createDirectories(m_tmp.resolve("engines"));
		Files.copy(Path.of("stubs", "stub.ce"), engines.resolve("stub.ce"));
		Files.writeString(engines.resolve("client.captype"), "Capture Engine->stub\nFilename->$directory/$filename.ts\n"
			+ "Local Command->A\nRemote Command->B\n"
			+ "Local Change Channel Command->C\nRemote Change Channel Command->D\n"
			+ "Local Change Setting Command->E\nRemote Change Setting Command->F\n");
		Files.writeString(engines.resolve("redirect.captype"), "Capture Engine->stub\nFilename->$directory/$filename.ts\n"
			+ "record $rid $userdata01 \"$fullpath\"\nRedirect->X\nStop Recording Command->S\n");
		// Capture.engine.path points at the engines folder written above, which is where the
		// capture type files are looked up.
		Files.writeString(m_tmp.resolve("server.prop"), "Capture.path=" + m_tmp.resolve("capture") + "\nCapture.engine.path=" + engines
			+ "\nCapture.minFreeSpace=1\n");
		Files.writeString(m_tmp.resolve("channels.xml"), "<channels><channel name=\"One\"><networktype>DVB-T</networktype>"
			+ "<frequency>506000</frequency><program_id>1</program_id><selection>0</selection><userdata>one.ts</userdata></channel></channels>");
		DataStore.setSaveFolder(m_tmp.toString());
	}

	/**
	 * A task of an item on channel One with this capture type and client, as startCapture makes it
	 * before it reads the capture type.
	 */
	private static CaptureTask task(String captureType, String clientName) throws Exception
	{
		ScheduleItem item = new ScheduleItem("Show", "One", new Date(), 1, ScheduleItem.ONCE);
		item.setCaptureType(captureType);
		item.setClientName(clientName);
		item.setRunningChannel(item.getChannel());
		return new CaptureTask(item);
	}

	private static CaptureFile read(CaptureTask task) throws Exception
	{
		// getFullFileName is private, so it is reached by reflection; renaming it fails these
		// tests at run time, not at compile time.
		Method method = CaptureTask.class.getDeclaredMethod("getFullFileName");
		method.setAccessible(true);
		CaptureFile file = (CaptureFile) method.invoke(task);
		// The item's log is the failure message, so a null result shows why the capture type could
		// not be read.
		assertNotNull(file, task.getScheduleItem().getLog());
		return file;
	}

	@Test
	void localAndRemoteLinesGoToTheirClientOnly() throws Exception
	{
		// 192.0.2.1 is a documentation address (RFC 5737): only compared, never contacted.
		String[][] cases = {{"", "A\n", "C\n", "E\n"}, {"127.0.0.1", "A\n", "C\n", "E\n"}, {"192.0.2.1", "B\n", "D\n", "F\n"}};
		for (String[] c : cases) {
			CaptureFile file = read(task("client.captype", c[0]));
			assertEquals(c[1], file.getCommandTemplate(), "client " + c[0]);
			assertEquals(c[2], file.getChangeChannelTemplate(), "client " + c[0]);
			assertEquals(c[3], file.getChangeSettingTemplate(), "client " + c[0]);
		}
	}

	@Test
	void readingTheCaptureTypeAgainDoesNotRepeatTheStopCommand() throws Exception
	{
		// a group channel's item reads it once for the first member and again for the chosen one
		CaptureTask task = task("redirect.captype", "");
		read(task);
		// The second read must not append "S" again, so the stop command holds it once.
		read(task);
		assertEquals("S\n", task.getStopRecordingCommand());
	}
}
