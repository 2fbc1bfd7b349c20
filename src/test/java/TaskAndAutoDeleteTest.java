/*
 * Covers the scheduler's auto-delete pass and running commands through DataStore.runTask and
 * CommandWaitThread, each against a fresh temporary data folder. The runTask tests check running
 * as user through a tray handshake over temp/toOpen.txt and temp/openedFile.txt, a wait limit
 * shorter than the command, keeping a command's full output, and skipping an empty command.
 * m_bNormalRun is set false by the run-as-user tests and reset after each test. The commands used
 * need a Unix-like system.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskAndAutoDeleteTest {

	@TempDir
	Path m_folder;

	private DataStore m_store;

	@BeforeEach
	void setUp() {
		DataStore.setSaveFolder(m_folder.toString());
		m_store = DataStore.getInstance();
	}

	@AfterEach
	void tearDown() {
		// m_bNormalRun is static, so it is reset here to keep one test's setting out of the
		// others.
		DVScheduler.m_bNormalRun = true;
	}

	@Test
	void schedulerDeletesDueFilesAndKeepsOthers() throws Exception {
		File due = Files.writeString(m_folder.resolve("due.ts"), "x").toFile();
		File later = Files.writeString(m_folder.resolve("later.ts"), "y").toFile();
		// The file given -1 is due at once and the one given 5 is not, as the checks below show.
		m_store.addAutoDeleteFile(due, -1);
		m_store.addAutoDeleteFile(later, 5);
		// Saving first means autodelete.xml exists, so the check after schedule reads the list as
		// the scheduler rewrote it.
		m_store.saveAutoDeleteList(null);

		DVScheduler.schedule();

		assertFalse(due.exists());
		assertTrue(later.exists());
		String list = Files.readString(m_folder.resolve("autodelete.xml"));
		assertFalse(list.contains("due.ts"));
		assertTrue(list.contains("later.ts"));
	}

	@Test
	void runAsUserTaskGoesThroughTheTray() throws Exception {
		// With m_bNormalRun false, a run-as-user task is handed to the tray instead of started
		// directly.
		DVScheduler.m_bNormalRun = false;
		File output = m_folder.resolve("out.txt").toFile();
		File toOpen = m_folder.resolve("temp/toOpen.txt").toFile();
		// Plays the tray: it waits for toOpen.txt, starts the command it names, writes the process
		// id to openedFile.txt and deletes toOpen.txt.
		Thread tray = new Thread(() -> {
			try {
				while (!toOpen.exists()) {
					Thread.sleep(50);
				}
				// The short wait gives the writer time to finish the file before it is read.
				Thread.sleep(100);
				Process process = new ProcessBuilder(Formatter.parseCommand(Files.readString(toOpen.toPath()))).start();
				Files.writeString(m_folder.resolve("temp/openedFile.txt"), Long.toString(process.pid()));
				toOpen.delete();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		tray.start();
		StringBuffer log = new StringBuffer();

		boolean bResult = m_store.runTask(new Task("touch", "", true), "touch " + output.getAbsolutePath(), 20, true, new Logger(log, 0, null));

		tray.join();
		assertTrue(bResult);
		assertTrue(output.exists());
		assertTrue(log.toString().contains("Running command as user"));
	}

	@Test
	void waitedForTaskRunsAtOnceAndIsWaitedForAtMostItsLimit() throws Exception {
		File started = m_folder.resolve("started").toFile();
		StringBuffer log = new StringBuffer();
		long begin = System.currentTimeMillis();

		// The command sleeps 3 seconds, but runTask waits at most 1 second for it.
		boolean bResult = m_store.runTask(new Task("slow", "", false), "sh -c \"touch " + started + "; sleep 3\"", 1, true, new Logger(log, 0, null));

		// The 2.5-second bound shows runTask returned at its limit, not when the command ended.
		assertTrue(System.currentTimeMillis() - begin < 2500);
		// False because the command had not ended when the wait ran out.
		assertFalse(bResult);
		assertTrue(started.exists());
		assertTrue(log.toString().contains("Task (slow) still runs after 1 seconds"), log.toString());
		// The exit code is logged later, once the process really ends.
		CaptureTaskTest.waitUntil("the task's outcome", () -> log.toString().contains("Task (slow) ended with exit code 0"));
	}

	@Test
	void taskOutcomeHoldsAllItsOutput() throws Exception {
		// the output still in the pipe when the command exits belongs to it; a few runs, as the
		// reading races with the exit
		for (int i = 0; i < 3; i++) {
			StringBuffer log = new StringBuffer();
			// seq writes 20000 lines quickly, so the last ones may still be in the pipe when it
			// exits.
			m_store.runTask(new Task("count", "", false), "seq 1 20000", 0, false, new Logger(log, 0, null));

			CaptureTaskTest.waitUntil("the task's outcome", () -> log.toString().contains("ended with exit code 0"));
			// The outcome must end with the last two lines followed by a blank line.
			assertTrue(log.toString().endsWith("\n19999\n20000\n\n"), log.substring(log.length() - 30));
		}
	}

	@Test
	void runAsUserCommandStoppedDuringItsDelayNeverStarts() throws Exception {
		DVScheduler.m_bNormalRun = false;
		CommandWaitThread command = new CommandWaitThread("true", 1, "", true);
		Thread thread = new Thread(command);
		thread.start();

		// stop comes right after start, while the command is still in its delay.
		command.stop();
		thread.join(5000);

		assertTrue(command.isFinished());
		// No toOpen.txt means the command was never handed to the tray.
		assertFalse(m_folder.resolve("temp/toOpen.txt").toFile().exists());
	}

	@Test
	void emptyCommandIsSkipped() {
		StringBuffer log = new StringBuffer();

		// A blank command gives false and a log entry, and nothing is run.
		assertFalse(m_store.runTask(new Task("none", "", false), " ", 0, true, new Logger(log, 0, null)));
		assertTrue(log.toString().contains("empty command"));
	}
}
