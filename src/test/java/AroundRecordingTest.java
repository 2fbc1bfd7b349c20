import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

/**
 * What runs around a finished recording: the item's post task and the finished-capture mail,
 * through DVScheduler.schedule() and the capture engine stand-in stubs/capture-engine (run from the
 * repository root, as stubs/stub.ce says).
 */
class AroundRecordingTest
{
	/**
	 * An SMTP server on 127.0.0.1, on a free port so that it does not meet one started by hand.
	 */
	@RegisterExtension
	static GreenMailExtension m_mail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * A fresh folder for each test, so no settings or captures carry over.
	 */
	@TempDir
	Path m_tmp;

	/**
	 * A data folder with one channel, one tuner, a post task writing $fullpath to out.txt, a
	 * capture type that the engine finishes by itself after 100 bytes, and these settings.
	 */
	private void dataFolder(String settings) throws Exception
	{
		Path engines = Files.createDirectories(m_tmp.resolve("engines"));
		// A relative path, so the tests must run from the repository root.
		Files.copy(Path.of("stubs", "stub.ce"), engines.resolve("stub.ce"));
		Files.writeString(engines.resolve("short.captype"),
			"Capture Engine->stub\nFilename->$directory/$filename.ts\nrecord $rid $userdata01 \"$fullpath\" 100\n");
		Files.writeString(m_tmp.resolve("server.prop"), "Capture.path=" + m_tmp.resolve("capture") + "\n"
			+ "Capture.engine.path=" + engines + "\nCapture.deftype=short.captype\nCapture.minFreeSpace=1\n" + settings);
		Files.writeString(m_tmp.resolve("channels.xml"), "<channels><channel name=\"One\"><networktype>DVB-T</networktype>"
			+ "<frequency>506000</frequency><program_id>1</program_id><selection>0</selection><userdata>"
			+ Path.of("data", "sources", "one.ts").toAbsolutePath() + "</userdata></channel></channels>");
		Files.writeString(m_tmp.resolve("devices.xml"), "<devices><device name=\"Tuner 1\"><networktype>DVB-T</networktype></device></devices>");
		// "&gt;" is the XML form of ">", so the task runs: echo $fullpath > out.txt.
		Files.writeString(m_tmp.resolve("tasks.xml"), "<tasks><task name=\"post\" runasuser=\"false\">sh -c \"echo $fullpath &gt; "
			+ m_tmp.resolve("out.txt") + "\"</task></tasks>");
		// Called after all files are written, so the store reads them.
		DataStore.setSaveFolder(m_tmp.toString());
	}

	@AfterEach
	void stopAll()
	{
		// Ends captures left running, so no engine outlives its test.
		CaptureTaskTest.stopCaptures();
	}

	/**
	 * Adds an item that starts now and runs scheduler passes until it is finished.
	 */
	private static ScheduleItem record(String name, String postTask, boolean bAutoDeletable) throws Exception
	{
		// Starts now for one minute; the short capture type ends it well before that.
		ScheduleItem item = new ScheduleItem(name, "One", new Date(), 1, ScheduleItem.ONCE);
		item.setFilePattern("$schedulename");
		item.setPostTask(postTask);
		item.setAutoDeletable(bAutoDeletable);
		DataStore.getInstance().addScheduleItem(item);
		// Each poll runs a scheduler pass, since the item only moves on when schedule() runs.
		CaptureTaskTest.waitUntil("the recording to finish", () -> {
			DVScheduler.schedule();
			return item.getState() == ScheduleItem.FINISHED;
		});
		return item;
	}

	@Test
	void postTaskGetsTheCapturePath() throws Exception
	{
		dataFolder("");
		ScheduleItem item = record("Post", "post", false);

		Path out = m_tmp.resolve("out.txt");
		// The post task's output is waited for rather than read at once after the recording
		// finishes.
		CaptureTaskTest.waitUntil("the post task's output", () -> Files.isRegularFile(out) && Files.size(out) > 0);
		assertEquals(m_tmp.resolve("capture").resolve("Post.ts").toString(), Files.readString(out).trim(), item.getLog());
		CaptureTaskTest.waitUntil("the task's outcome in the log", () -> item.getLog().contains("Task (post) ended with exit code 0"));
	}

	@Test
	void recordingKeptForNoDaysIsDeletedOnceItEnds() throws Exception
	{
		dataFolder("");
		ScheduleItem item = record("Auto", "", true);

		File file = m_tmp.resolve("capture").resolve("Auto.ts").toFile();
		// 100 bytes show as 0 KB.
		assertTrue(item.getLog().contains("Capture : Auto.ts (0 KB)"), item.getLog());
		// This further pass is what deletes the auto-deletable recording kept for zero days.
		DVScheduler.schedule();
		assertFalse(file.exists());
		assertFalse(Files.readString(m_tmp.resolve("autodelete.xml")).contains("Auto.ts"));
	}

	@Test
	void finishedCaptureIsMailed() throws Exception
	{
		dataFolder("email.captureFinished=Yes\nemail.server=127.0.0.1\nemail.port=" + m_mail.getSmtp().getPort()
			+ "\nemail.from=dvs@localhost\nemail.to=user@localhost\n");
		ScheduleItem item = record("Mailed", "", false);

		// Waits up to 10 seconds for one mail.
		assertTrue(m_mail.waitForIncomingEmail(10000, 1), "no mail came");
		MimeMessage mail = m_mail.getReceivedMessages()[0];
		assertEquals("DV Scheduler finished capture", mail.getSubject());
		assertEquals("user@localhost", mail.getAllRecipients()[0].toString());
		// Line ends are made "\n" so the body compares with getDescription.
		String body = mail.getContent().toString().replace("\r\n", "\n");
		assertTrue(body.startsWith(item.getDescription() + "\n\n"), body);
		assertTrue(body.contains("Capture Stopped(") && body.contains("Capture : Mailed.ts"), body);
	}
}
