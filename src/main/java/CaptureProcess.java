import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The capture engine process of one device. It starts the engine's initial command, reads the
 * engine's messages from its standard output on a thread of its own and sends the capture, stop,
 * change, statistic and exit commands of the engine and the capture type on its standard input,
 * one line at a time.
 */
class CaptureProcess {

	/**
	 * How long to wait for the ready, started and stopped messages and for the process to exit.
	 */
	private static final long TIMEOUT_MS = 30000;
	/**
	 * How long to wait for the end of a statistic.
	 */
	private static final long STATISTIC_TIMEOUT_MS = 10000;

	private static final int STATISTIC_NONE = 0;
	private static final int STATISTIC_SIGNAL = 1;
	private static final int STATISTIC_FREQUENCY = 2;

	/**
	 * One recording (or EPG scan) of the engine, by the id of its schedule item.
	 */
	private static class Recording {
		ScheduleItem m_item;
		boolean m_bEpgScan;
		boolean m_bStarted = false;
		boolean m_bFinished = false;
		boolean m_bError = false;
		boolean m_bStopped = false;
		int m_pidChanges = 0;

		Recording(ScheduleItem item) {
			m_item = item;
			m_bEpgScan = item.isScanEpg();
		}
	}

	private CaptureDevice m_device;
	private Channel m_channel;
	private CaptureEngine m_engine = new CaptureEngine();
	private volatile Process m_process = null;
	private Writer m_stdin = null;
	private Integer m_exitCode = null;
	private boolean m_bReady = false;
	private boolean m_bEnded = false;
	private Map<Integer, Recording> m_recordings = new LinkedHashMap<Integer, Recording>();

	private int m_statisticType = STATISTIC_NONE;
	private boolean m_bStatisticStarted = false;
	private boolean m_bStatisticEnded = false;
	private StringBuilder m_statistic = new StringBuilder();

	/**
	 * Binds a new engine process to the device, tuned to the channel; the process starts with
	 * startDeviceAndCapture.
	 */
	public CaptureProcess(CaptureDevice device, Channel channel) {
		m_device = device;
		m_channel = channel;
		// The device is bound before any process starts, so it no longer reports free. Every
		// failure path calls release or shutdown, which unbind it.
		device.setCaptureProcess(this);
	}

	public CaptureDevice getCaptureDevice() {
		return m_device;
	}

	public CaptureEngine getCaptureEngine() {
		return m_engine;
	}

	/**
	 * The channel whose setting the device is tuned to.
	 */
	public synchronized Channel getChannel() {
		return m_channel;
	}

	/**
	 * Starts the engine and the first capture on it.
	 * @return CaptureTask.STATUS_OK, STATUS_ERROR or STATUS_TIMEOUT.
	 */
	public int startDeviceAndCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureEngine engine) {
		m_engine = engine;
		file.replaceKeywordsFullPathTemplates(engine, m_device, item, channel);

		String command;
		if (engine.isStdin()) {
			command = replaceKeywords(engine.getInitialCommand(), item, file, channel);
		}
		else {
			// Without stdin the capture command itself is the process.
			command = String.join(" ", DVScheduler.getArray(replaceKeywords(file.getCommandTemplate(), item, file, channel)));
		}
		List<String> args = Formatter.parseCommand(command);
		if (args == null) {
			item.log("Capture engine " + engine.getName() + " has no command to start");
			release();
			return CaptureTask.STATUS_ERROR;
		}

		Recording recording = new Recording(item);
		synchronized (this) {
			// The recording is registered before the process starts, so the reader thread's first
			// messages already find it.
			m_recordings.put(item.getId(), recording);
		}
		try {
			ProcessBuilder builder = new ProcessBuilder(args);
			// Merging stderr into stdout lets the one reader thread drain both, so the engine
			// cannot stall on a full error pipe.
			builder.redirectErrorStream(true);
			m_process = builder.start();
		}
		catch (IOException e) {
			item.log("Error starting capture engine (" + command + "): " + e.getMessage());
			release();
			return CaptureTask.STATUS_ERROR;
		}
		m_stdin = new OutputStreamWriter(m_process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(this::readOutput, "Capture engine " + m_device.getName());
		reader.setDaemon(true);
		reader.start();

		if (!engine.isStdin()) {
			synchronized (this) {
				// An engine without stdin sends no started message, so a running process counts as
				// started.
				recording.m_bStarted = true;
			}
			item.log("Capture engine started: " + command);
			return CaptureTask.STATUS_OK;
		}

		int nResult = waitForReady();
		if (nResult == CaptureTask.STATUS_OK) {
			nResult = sendCapture(recording, file, channel);
		}
		if (nResult != CaptureTask.STATUS_OK) {
			item.log("Capture engine did not start the capture (" + CaptureTask.getStatus(nResult) + ")");
			shutdown();
		}
		return nResult;
	}

	/**
	 * Starts another recording on the running engine.
	 */
	public int addCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) {
		if (!isProcessRunning() || !m_engine.isStdin()) {
			return CaptureTask.STATUS_ERROR;
		}
		file.replaceKeywordsFullPathTemplates(m_engine, m_device, item, channel);
		Recording recording = new Recording(item);
		synchronized (this) {
			m_recordings.put(item.getId(), recording);
		}
		int nResult = sendCapture(recording, file, channel);
		if (nResult != CaptureTask.STATUS_OK) {
			removeRecording(item);
		}
		return nResult;
	}

	/**
	 * Tunes the idle engine to the channel's setting (the engine's change setting command), then
	 * starts the capture. An EPG scan still running at another setting ends with an error.
	 */
	public int changeInitialSetting(ScheduleItem item, CaptureFile file, Channel channel) {
		if (!isProcessRunning() || !m_engine.isStdin()) {
			return CaptureTask.STATUS_ERROR;
		}
		String setting = channel.getSimilarDemodulatorSetting();
		boolean bScanInterrupted = false;
		synchronized (this) {
			for (Recording recording : m_recordings.values()) {
				// Only unfinished EPG scans are marked, and only when the new setting differs from
				// the current one.
				if (recording.m_bEpgScan && !recording.m_bFinished && !m_channel.getSimilarDemodulatorSetting().equals(setting)) {
					recording.m_bError = true;
					recording.m_item.log("EPG scan interrupted by a change of setting");
					bScanInterrupted = true;
				}
			}
		}
		// The EPG stop goes first, and only when a scan was interrupted. If either send fails, the
		// method returns before m_channel changes.
		if ((bScanInterrupted && !send(replaceKeywords(m_engine.getStopEpgScanCommand(), item, file, channel)))
			|| !send(replaceKeywords(m_engine.getChangeSettingCommand(), item, file, channel))) {
			return CaptureTask.STATUS_ERROR;
		}
		synchronized (this) {
			m_channel = channel;
		}
		return addCapture(item, file, channel, null);
	}

	/**
	 * Changes the channel of a live capture with the capture type's change channel command.
	 */
	public int changeChannel(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) {
		return change(item, file, channel, file.getChangeChannelTemplate());
	}

	/**
	 * Changes the setting of a live capture with the capture type's change setting command.
	 */
	public int changeSetting(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) {
		return change(item, file, channel, file.getChangeSettingTemplate());
	}

	private int change(ScheduleItem item, CaptureFile file, Channel channel, String template) {
		Recording recording;
		synchronized (this) {
			recording = m_recordings.get(item.getId());
		}
		if (recording == null || !isProcessRunning() || template.trim().isEmpty()) {
			return CaptureTask.STATUS_ERROR;
		}
		file.replaceKeywordsFullPathTemplates(m_engine, m_device, item, channel);
		synchronized (this) {
			m_channel = channel;
			// Flags are reset before sending, so the wait needs a new started message. A started
			// message from the old channel does not count.
			recording.m_bStarted = false;
			recording.m_bStopped = false;
			recording.m_bFinished = false;
		}
		if (!send(replaceKeywords(template, item, file, channel))) {
			return CaptureTask.STATUS_ERROR;
		}
		return waitForStarted(recording);
	}

	/**
	 * Stops the recording of the item: the capture type's stop command when it has one, else the
	 * engine's; waits for the stopped message. With no recording left the engine exits and the
	 * device is free again.
	 */
	public int stopCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) {
		Recording recording;
		synchronized (this) {
			recording = m_recordings.get(item.getId());
		}
		int nResult = CaptureTask.STATUS_OK;
		// The stop command is only sent for a live recording on a running stdin engine. In every
		// other case the recording is just removed.
		if (recording != null && !recording.m_bFinished && !recording.m_bError && isProcessRunning() && m_engine.isStdin()) {
			String stopCommand = task.getStopRecordingCommand();
			if (stopCommand.trim().isEmpty()) {
				stopCommand = recording.m_bEpgScan ? m_engine.getStopEpgScanCommand() : m_engine.getStopRecordingCommand();
			}
			stopCommand = replaceKeywords(stopCommand, item, file, channel);
			if (!stopCommand.trim().isEmpty()) {
				if (!send(stopCommand)) {
					nResult = CaptureTask.STATUS_ERROR;
				}
				else if (m_engine.isStdout()) {
					nResult = waitFor(() -> recording.m_bStopped || recording.m_bError, TIMEOUT_MS);
				}
			}
		}
		// The recording is removed even after a failed stop, so removing the last one always ends
		// the engine.
		removeRecording(item);
		return nResult;
	}

	/**
	 * @return STATUS_ERROR when the engine has gone or reported an error for the recording,
	 * STATUS_FINISHED when it reported the recording (or EPG scan) finished, else STATUS_OK.
	 */
	public synchronized int getCaptureStatus(int rid) {
		Recording recording = m_recordings.get(rid);
		if (recording == null || recording.m_bError) {
			return CaptureTask.STATUS_ERROR;
		}
		// Finished is checked before engine end, so a recording that finished before the engine
		// exited reports FINISHED, not ERROR.
		if (recording.m_bFinished) {
			return CaptureTask.STATUS_FINISHED;
		}
		if (m_bEnded || !isProcessRunning()) {
			return CaptureTask.STATUS_ERROR;
		}
		return CaptureTask.STATUS_OK;
	}

	/**
	 * Whether a PID change message came for the recording since the last call; each message
	 * answers once.
	 */
	public synchronized boolean isPidChanged(int rid) {
		Recording recording = m_recordings.get(rid);
		if (recording == null || recording.m_pidChanges == 0) {
			return false;
		}
		// Each message is answered once: after two PID changes, this returns true twice and then
		// false.
		recording.m_pidChanges--;
		return true;
	}

	/**
	 * The number of recordings on the engine, EPG scans not counted.
	 */
	public synchronized int getTotalCapture() {
		int count = 0;
		for (Recording recording : m_recordings.values()) {
			if (!recording.m_bEpgScan) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Whether the engine runs EPG scans only.
	 */
	public synchronized boolean isEpgScanOnly() {
		// An empty recording map is not EPG-only.
		return !m_recordings.isEmpty() && getTotalCapture() == 0;
	}

	/**
	 * Nothing starts channel surfing.
	 */
	public boolean isSurf() {
		return false;
	}

	/**
	 * The exit code of the engine process, null while it runs or before it started.
	 */
	public synchronized Integer getExitCode() {
		return m_exitCode;
	}

	public boolean isProcessRunning() {
		Process process = m_process;
		return process != null && process.isAlive();
	}

	public String sendAndGetSignalStatistic() {
		return sendAndGetStatistic(STATISTIC_SIGNAL, m_engine.getSignalStatisticCommand());
	}

	public String sendAndGetFrequencyStatistic() {
		return sendAndGetStatistic(STATISTIC_FREQUENCY, m_engine.getFrequencyStatisticCommand());
	}

	/**
	 * Sends a statistic command and returns the lines between the engine's start and end
	 * messages; null when the engine has no such command or does not answer.
	 */
	private String sendAndGetStatistic(int type, String command) {
		if (command.trim().isEmpty() || !isProcessRunning() || !m_engine.isStdout()) {
			return null;
		}
		synchronized (this) {
			// Only one statistic at a time. A second caller gets null instead of mixing its lines
			// with the first.
			if (m_statisticType != STATISTIC_NONE) {
				return null;
			}
			m_statisticType = type;
			m_bStatisticStarted = false;
			m_bStatisticEnded = false;
			m_statistic.setLength(0);
		}
		try {
			if (!send(replaceKeywords(command, null, null, m_channel))) {
				return null;
			}
			if (waitFor(() -> m_bStatisticEnded, STATISTIC_TIMEOUT_MS) != CaptureTask.STATUS_OK) {
				return null;
			}
			synchronized (this) {
				return m_statistic.toString();
			}
		}
		finally {
			// Cleared in finally, so a timeout or failed send does not block later statistics.
			synchronized (this) {
				m_statisticType = STATISTIC_NONE;
			}
		}
	}

	/**
	 * The capture type's client get address with keywords replaced, after its delay / files-exist
	 * wait; empty when it has none.
	 */
	public String getClientGetAddress(ScheduleItem item, Channel channel, CaptureFile file) {
		if (!file.isWaitClientGetAddress()) {
			return "";
		}
		file.waitClientGetAddress();
		return replaceKeywords(file.getClientGetAddressTemplate(), item, file, channel).trim();
	}

	/**
	 * Sends the capture command of the file and waits for the started message of the recording.
	 */
	private int sendCapture(Recording recording, CaptureFile file, Channel channel) {
		if (!send(replaceKeywords(file.getCommandTemplate(), recording.m_item, file, channel))) {
			return CaptureTask.STATUS_ERROR;
		}
		return waitForStarted(recording);
	}

	private int waitForReady() {
		// An engine without stdout, or whose ready check accepts an empty line, is taken as ready
		// at once.
		if (!m_engine.isStdout() || m_engine.isCaptureEngineReady("")) {
			return CaptureTask.STATUS_OK;
		}
		return waitFor(() -> m_bReady, TIMEOUT_MS);
	}

	private int waitForStarted(Recording recording) {
		if (!m_engine.isStdout()) {
			synchronized (this) {
				recording.m_bStarted = true;
			}
			return CaptureTask.STATUS_OK;
		}
		int nResult = waitFor(() -> recording.m_bStarted || recording.m_bError, TIMEOUT_MS);
		synchronized (this) {
			// An error also ends the wait, so OK is turned into ERROR when the recording reported
			// one.
			if (nResult == CaptureTask.STATUS_OK && recording.m_bError) {
				return CaptureTask.STATUS_ERROR;
			}
		}
		return nResult;
	}

	private interface Condition {
		boolean isTrue();
	}

	/**
	 * Waits until the condition holds (checked under this object's lock, which the reader thread
	 * notifies), the engine ends or the time runs out.
	 * @return STATUS_OK, STATUS_ERROR when the engine ended, or STATUS_TIMEOUT.
	 */
	private synchronized int waitFor(Condition condition, long timeoutMs) {
		// Every message wakes the wait via notifyAll, so the time left is recomputed against a
		// fixed deadline each round.
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.isTrue()) {
			// This is checked after the condition, so a condition met just before the engine ended
			// still returns OK.
			if (m_bEnded) {
				return CaptureTask.STATUS_ERROR;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return CaptureTask.STATUS_TIMEOUT;
			}
			try {
				// wait releases this object's lock, so onMessage can run on the reader thread.
				wait(left);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return CaptureTask.STATUS_ERROR;
			}
		}
		return CaptureTask.STATUS_OK;
	}

	/**
	 * Writes each non-empty line of the command to the engine's standard input.
	 */
	private boolean send(String command) {
		String[] lines = DVScheduler.getArray(command);
		// Empty commands send nothing and count as success, so engines without an optional command
		// go on.
		if (lines.length == 0) {
			return true;
		}
		try {
			// Locking the writer instead of this keeps waitFor and onMessage free during a write,
			// and keeps one command's lines together.
			synchronized (m_stdin) {
				for (String line : lines) {
					DVScheduler.log(m_device.getName() + " < " + line);
					m_stdin.write(line + "\n");
				}
				m_stdin.flush();
			}
			return true;
		}
		catch (IOException e) {
			DVScheduler.log(m_device.getName() + ": error writing to the capture engine: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Replaces keywords in the order CaptureTask uses: engine, file, store, device, item, channel.
	 */
	private String replaceKeywords(String s, ScheduleItem item, CaptureFile file, Channel channel) {
		// The order matters: a keyword inside an earlier replacement's value is replaced by the
		// later steps.
		s = m_engine.replaceKeywords(s);
		if (file != null) {
			s = file.replaceKeywords(s);
		}
		s = DataStore.getInstance().replaceKeywords(s);
		s = m_device.replaceKeywords(s);
		if (item != null) {
			s = item.replaceKeywords(s);
		}
		if (channel != null) {
			s = channel.replaceKeywords(s);
		}
		return s;
	}

	/**
	 * The reader thread: matches each line of the engine's output with the engine's messages.
	 */
	private void readOutput() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				DVScheduler.log(m_device.getName() + " > " + line);
				// Lines are read and logged even when stdout is not matched, so the pipe keeps
				// draining.
				if (m_engine.isStdout()) {
					onMessage(line);
				}
			}
		}
		catch (IOException e) {
			DVScheduler.log(m_device.getName() + ": error reading the capture engine: " + e.getMessage());
		}
		Integer exitCode = null;
		try {
			// The exit code is fetched after end of output. An interrupt leaves it null.
			exitCode = m_process.waitFor();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			m_exitCode = exitCode;
			m_bEnded = true;
			// Wakes every waiter, and each one then returns ERROR via m_bEnded.
			notifyAll();
		}
		DVScheduler.log(m_device.getName() + ": capture engine ended with exit code " + exitCode);
		m_device.releaseCaptureProcess(this);
	}

	private synchronized void onMessage(String line) {
		// Between the start and end messages, lines go to the statistic and skip recording
		// matching. Lines before the start message are still matched.
		if (m_statisticType != STATISTIC_NONE) {
			boolean bSignal = (m_statisticType == STATISTIC_SIGNAL);
			if (!m_bStatisticStarted) {
				if (bSignal ? m_engine.isSignalStatisticStart(line) : m_engine.isFrequencyStatisticStart(line)) {
					m_bStatisticStarted = true;
					notifyAll();
					return;
				}
			}
			else if (!m_bStatisticEnded) {
				if (bSignal ? m_engine.isSignalStatisticEnd(line) : m_engine.isFrequencyStatisticEnd(line)) {
					m_bStatisticEnded = true;
				}
				else {
					// Lines are joined with "\n", with no trailing newline.
					m_statistic.append(m_statistic.length() == 0 ? "" : "\n").append(line);
				}
				notifyAll();
				return;
			}
		}
		if (m_engine.isCaptureEngineReady(line)) {
			m_bReady = true;
		}
		for (Map.Entry<Integer, Recording> entry : m_recordings.entrySet()) {
			int rid = entry.getKey();
			Recording recording = entry.getValue();
			if (recording.m_bEpgScan) {
				if (m_engine.isEpgScanStarted(line)) {
					recording.m_bStarted = true;
				}
				else if (m_engine.isEpgScanFinished(line)) {
					recording.m_bFinished = true;
				}
			}
			else if (m_engine.isRecordingStarted(line, rid)) {
				recording.m_bStarted = true;
			}
			else if (m_engine.isRecordingFinished(line, rid)) {
				recording.m_bFinished = true;
			}
			// This is separate from the started/finished chain, so one line can mark both. Error
			// takes precedence over stopped and PID change.
			if (m_engine.isRecordingError(line, rid)) {
				recording.m_bError = true;
				recording.m_item.log("Capture engine reported an error: " + line);
			}
			else if (m_engine.isRecordingStopped(line, rid)) {
				recording.m_bStopped = true;
			}
			else if (m_engine.isPidChange(line)) {
				Long pidRid = m_engine.getPidChange(line);
				// A PID change without a recording id counts for every recording.
				if (pidRid == null || pidRid == rid) {
					recording.m_pidChanges++;
				}
			}
		}
		notifyAll();
	}

	private void removeRecording(ScheduleItem item) {
		boolean bEmpty;
		synchronized (this) {
			// Removal and the emptiness check share one lock, so two concurrent removals cannot
			// both miss the empty map.
			m_recordings.remove(item.getId());
			bEmpty = m_recordings.isEmpty();
		}
		if (bEmpty) {
			shutdown();
		}
	}

	/**
	 * Ends the engine: termination when the engine says ExitTerminate->1 or has no stdin, else the
	 * exit command, or a closed stdin when it has none; it is killed when it has not ended in time.
	 * The device is free again.
	 */
	private void shutdown() {
		Process process = m_process;
		if (process != null && process.isAlive()) {
			try {
				String exitCommand = m_engine.getExitCommand();
				// With termination, stdin is not used, so no exit command is sent.
				if (m_engine.isExitTerminate() || !m_engine.isStdin()) {
					process.destroy();
				}
				else if (!exitCommand.trim().isEmpty()) {
					send(replaceKeywords(exitCommand, null, null, m_channel));
				}
				else {
					// Closing stdin gives the engine end of input as its signal to exit.
					m_stdin.close();
				}
				// Waits up to 30 s, then kills the engine and waits up to 30 s more.
				if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					DVScheduler.log(m_device.getName() + ": capture engine did not exit, killing it");
					process.destroyForcibly();
					process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS);
				}
			}
			catch (Exception e) {
				DVScheduler.log(m_device.getName() + ": error ending the capture engine: " + e);
				process.destroyForcibly();
			}
		}
		release();
	}

	private void release() {
		synchronized (this) {
			// The exit code is kept only once the process has ended. release also runs after a
			// failed start with no process.
			if (m_process != null && !m_process.isAlive()) {
				m_exitCode = m_process.exitValue();
			}
			// After clearing, getCaptureStatus returns ERROR for every id.
			m_recordings.clear();
		}
		m_device.releaseCaptureProcess(this);
	}
}
