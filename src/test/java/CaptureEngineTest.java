/*
 * Tests how CaptureEngine reads ".ce" files into commands, messages and keywords. Before each
 * test, a temporary engines folder is created and named in server.prop as Capture.engine.path, and
 * DataStore is pointed at it. Each test writes an engine file, loads it with setEngine, and checks
 * the getters and the message matchers against the lines written.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of CaptureEngine: a ".ce" file read into commands, messages and keywords.
 */
class CaptureEngineTest
{
	@TempDir
	Path m_tmp;

	private Path m_engines;

	@BeforeEach
	void dataFolder() throws Exception
	{
		m_engines = Files.createDirectories(m_tmp.resolve("engines"));
		// setSaveFolder runs after server.prop is written, so the store sees this engines folder.
		Files.writeString(m_tmp.resolve("server.prop"), "Capture.engine.path=" + m_engines + "\n");
		DataStore.setSaveFolder(m_tmp.toString());
	}

	private String engineFile(String name, String content) throws Exception
	{
		// Returns the written file's path, which is the form setEngine takes.
		return Files.writeString(m_engines.resolve(name + ".ce"), content).toString();
	}

	@Test
	void engineFileIsRead() throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		// The leading spaces before Stdout are accepted, and "a->b" in the command survives, so a
		// line is split at its first "->" only. isStdin is true even though no line sets it.
		assertTrue(engine.setEngine("tuner", engineFile("tuner",
			"Can Record Multiple->1\n"
			+ "  Stdout->0\n"
			+ "ExitTerminate->1\n"
			+ "Keyword->$bin<-To->/opt/tuner\n"
			+ "Initial Command->$bin/engine --name $captureenginename --map a->b\n"
			+ "Capture Engine Ready Message->READY\n"
			+ "Recording Started Message->STARTED $rid OK\n"
			+ "Recording Finished Message->FINISHED $rid\n"
			+ "Stop Recording Command->stop $rid\n"
			+ "Stop Recording Command->$bin/flush\n"
			+ "Filename Character Substitution->:<-To->_\n")));

		assertEquals("tuner", engine.getName());
		assertTrue(engine.isCanRecordMultiple());
		assertTrue(engine.isStdin());
		assertFalse(engine.isStdout());
		assertTrue(engine.isExitTerminate());
		// user keywords are applied on load, $captureenginename when the command is used
		assertEquals("/opt/tuner/engine --name $captureenginename --map a->b", engine.getInitialCommand());
		assertEquals("/opt/tuner/engine --name tuner --map a->b", engine.replaceKeywords(engine.getInitialCommand()));
		// Each Stop Recording Command line is joined with a trailing newline, with keywords
		// already replaced.
		assertEquals("stop $rid\n/opt/tuner/flush\n", engine.getStopRecordingCommand());
		assertTrue(engine.isCaptureEngineReady("READY"));
		// The substitution turns every ":" in a file name into "_".
		assertEquals("a_b", engine.formatFileName("a:b"));

		// a reload starts the multi-line commands afresh
		assertTrue(engine.setEngine("tuner", engineFile("tuner", "Stop Recording Command->halt\n")));
		// Loading the file again replaces the stop command list instead of adding to it.
		assertEquals("halt\n", engine.getStopRecordingCommand());
	}

	@Test
	void statisticCommandsAndMessagesGetKeywordsAndAReloadForgetsScanMessages() throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		assertTrue(engine.setEngine("tuner", engineFile("tuner",
			"Keyword->$dev<-To->/dev/dvb0\n"
			+ "Signal Statistic Message Start->SIG BEGIN $dev\n"
			+ "Signal Statistic Message End->SIG END $dev\n"
			+ "Frequency Statistic Message Start->FREQ BEGIN $dev\n"
			+ "Frequency Statistic Message End->FREQ END $dev\n"
			+ "Frequency Statistic Command->freq $dev\n"
			+ "EPG Scan Finished Message->epgscan finished\n")));

		// User keywords are replaced inside the statistic messages too, so the matcher expects the
		// expanded text.
		assertTrue(engine.isSignalStatisticStart("SIG BEGIN /dev/dvb0"));
		assertTrue(engine.isSignalStatisticEnd("SIG END /dev/dvb0"));
		assertTrue(engine.isFrequencyStatisticStart("FREQ BEGIN /dev/dvb0"));
		assertTrue(engine.isFrequencyStatisticEnd("FREQ END /dev/dvb0"));
		assertEquals("freq /dev/dvb0\n", engine.getFrequencyStatisticCommand());
		assertTrue(engine.isEpgScanFinished("epgscan finished"));

		assertTrue(engine.setEngine("other", engineFile("other", "EPG Scan Finished Message->scan done\n")));
		// Loading a different engine drops the earlier EPG-scan message.
		assertFalse(engine.isEpgScanFinished("epgscan finished"));
		assertTrue(engine.isEpgScanFinished("scan done"));
	}

	@Test
	void badKeywordLineRefusesTheFile() throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		// A file is refused for an empty replacement, a line without "<-To->", an empty keyword,
		// or a file that does not exist.
		assertFalse(engine.setEngine("a", engineFile("a", "Keyword->$x<-To->\n")));
		assertFalse(engine.setEngine("b", engineFile("b", "Keyword->$x=y\n")));
		assertFalse(engine.setEngine("c", engineFile("c", "Keyword-><-To->y\n")));
		assertFalse(engine.setEngine("missing", m_engines.resolve("missing.ce").toString()));
	}

	@Test
	void messagesMatchOnlyTheirRecording() throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		assertTrue(engine.setEngine("tuner", engineFile("tuner",
			"Recording Started Message->STARTED $rid OK\n"
			+ "Recording Finished Message->FINISHED $rid\n")));

		// $rid must match the given recording id as a number; a different id, missing text, a
		// non-number or an empty id all fail.
		assertTrue(engine.isRecordingStarted("STARTED 42 OK", 42));
		assertFalse(engine.isRecordingStarted("STARTED 42 OK", 43));
		assertFalse(engine.isRecordingStarted("STARTED 42", 42));
		assertFalse(engine.isRecordingStarted("STARTED x OK", 42));
		assertFalse(engine.isRecordingStarted("STARTED  OK", 42));
		// The one-argument form accepts any recording id.
		assertTrue(engine.isRecordingStarted("STARTED 7 OK"));

		// Returns the id from the message as a Long, or null when the message has no number or is
		// a different message.
		assertEquals(Long.valueOf(77), engine.getRecordingFinished("FINISHED 77"));
		assertNull(engine.getRecordingFinished("FINISHED later"));
		assertNull(engine.getRecordingFinished("STOPPED 77"));
		// a message the file leaves unset never fires
		assertFalse(engine.isRecordingError("", 1));
		assertFalse(engine.isRecordingError("ERROR 1", 1));
	}

	@Test
	void epgScanEngineIsNamedByScanFile() throws Exception
	{
		CaptureEngine engine = new CaptureEngine();
		// No scan.ce exists yet, so the internal EPG-scan type cannot load.
		assertFalse(engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));

		engineFile("scanner", "EPG Scan Command->epgscan $rid\n");
		// Other keys are ignored, the value is trimmed, and the first Internal EPG Scan Engine
		// line decides, so "other" is never used.
		Files.writeString(m_engines.resolve("scan.ce"), "Other->x\n  Internal EPG Scan Engine->scanner  \nInternal EPG Scan Engine->other\n");
		assertTrue(engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
		assertEquals("scanner", engine.getName());
		assertEquals("epgscan $rid\n", engine.getEpgScanCommand());

		Files.writeString(m_engines.resolve("scan.ce"), "Other->x\n");
		// Without that line, the scan type is refused again.
		assertFalse(engine.setEngine(CaptureEngine.TYPE_INTERNAL_EPG_SCAN));
	}
}
