/*
 * Holds one scheduled recording: its channel, start and stop times, how it repeats, its run state
 * and its own timestamped log. getXML writes an item as child elements, and the Node constructor
 * reads them back; both share one atomic id counter, so ids stay unique across items that are
 * loaded and items that are created. While a capture runs, the item records its running channel
 * and the devices it used. The file name, capture folder and capture type come from the item's own
 * settings first, then from the channel, then from the store's properties. createNextInstance
 * copies a repeating item forward to its next future slot.
 */
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry of the schedule list: what to record, when, and what happened to it.
 */
class ScheduleItem {

	// States
	public final static int WAITING = 0;
	public final static int RUNNING = 1;
	public final static int FINISHED = 2;
	public final static int ERROR = 3;
	public final static int ABORTED = 4;
	public final static int ABORTED_DELETEFILES = 5;
	public final static int RESTART = 6;

	// Types
	public final static int ONCE = 0;
	public final static int DAILY = 1;
	public final static int WEEKLY = 2;
	public final static int WEEKDAY = 3;
	public final static int MONTHLY = 4;
	public final static int EPG_SCAN = 5;

	/**
	 * Indexed by the state value, so the order must match the state constants; ABORTED and
	 * ABORTED_DELETEFILES both show as "Aborted".
	 */
	private final static String[] STATE_NAMES = {"Waiting", "Running", "Finished", "Error", "Aborted", "Aborted", "Restart"};

	/**
	 * Shared by every item: each constructor takes the next value, and reading XML raises the
	 * counter to at least the id read, so items made afterwards get a larger id than any loaded
	 * one.
	 */
	private static AtomicInteger m_lastId = new AtomicInteger(0);

	private int m_id;
	private String m_name = "";
	private String m_channelName = "";
	private Date m_start = new Date();
	private Date m_stop = new Date();
	private int m_type = ONCE;
	private int m_state = WAITING;
	private String m_status = "Waiting";
	private String m_captureType = "";
	private String m_filePattern = "$schedulename $formatdatetime(yyyy-MM-dd HH-mm)";
	private String m_capturePath = "";
	private int m_keepFor = 0;
	private boolean m_bAutoDeletable = false;
	private String m_postTask = "";
	private String m_clientName = "";
	private boolean m_bLive = false;
	private boolean m_bScanByApp = false;
	private boolean m_bScanByUser = false;
	private boolean m_bScanEpg = false;
	private boolean m_bAborted = false;
	private int m_errorCount = 0;
	/**
	 * Shown in getDescription as "last running"; while it is null, that part is left out.
	 */
	private Date m_runningStatus = null;
	private Channel m_runningChannel = null;
	/**
	 * Holds device numbers rather than device objects, so a device counts as used by its number
	 * alone.
	 */
	private Set<Integer> m_devicesUsed = new HashSet<Integer>();
	private StringBuffer m_log = new StringBuffer();

	/**
	 * The duration is in minutes. setDuration must run after m_start is set, because stop is
	 * derived from start: a 20:00 start with 30 gives a 20:30 stop.
	 */
	public ScheduleItem(String name, String channelName, Date start, int duration, int type) {
		m_id = m_lastId.incrementAndGet();
		m_name = name;
		m_channelName = channelName;
		m_start = start;
		m_type = type;
		setDuration(duration);
	}

	/**
	 * Reads an item in the form getXML writes.
	 */
	public ScheduleItem(Node xml) {
		NodeList children = xml.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Every child node is visited, including whitespace text nodes; their name is "#text",
			// which matches no case, so they are skipped. Numeric and boolean values are trimmed,
			// but strings are kept exactly as read.
			String value = node.getTextContent();
			switch (node.getNodeName()) {
			case "id": m_id = Integer.parseInt(value.trim()); break;
			case "name": m_name = value; break;
			case "channel": m_channelName = value; break;
			// Start and stop are epoch milliseconds, the same form getXML writes.
			case "start": m_start = new Date(Long.parseLong(value.trim())); break;
			case "stop": m_stop = new Date(Long.parseLong(value.trim())); break;
			case "type": m_type = Integer.parseInt(value.trim()); break;
			case "state": m_state = Integer.parseInt(value.trim()); break;
			case "status": m_status = value; break;
			case "capturetype": m_captureType = value; break;
			case "filepattern": m_filePattern = value; break;
			case "capturepath": m_capturePath = value; break;
			case "keepfor": m_keepFor = Integer.parseInt(value.trim()); break;
			case "autodelete": m_bAutoDeletable = Boolean.parseBoolean(value.trim()); break;
			case "posttask": m_postTask = value; break;
			case "scanbyapp": m_bScanByApp = Boolean.parseBoolean(value.trim()); break;
			case "log": m_log.append(value); break;
			}
		}
		// A missing, zero or negative id is replaced by a fresh one from the counter.
		if (m_id <= 0) {
			m_id = m_lastId.incrementAndGet();
		}
		// Ids read back stay unique for the items made after them.
		m_lastId.accumulateAndGet(m_id, Math::max);
		// An item that was running when the program stopped is recorded again.
		if (m_state == RUNNING || m_state == RESTART) {
			// Only RUNNING and RESTART are reset; FINISHED, ERROR and aborted items keep their
			// state and status.
			m_state = WAITING;
			m_status = "Waiting";
		}
	}

	/**
	 * Writes exactly the fields the Node constructor reads. Client name, live flag, the EPG-scan
	 * flags other than scanbyapp, the abort flag, error count, running status, running channel and
	 * used devices are not written, so they start at their defaults after a reload.
	 */
	public void getXML(Document doc, Element root) {
		addElement(doc, root, "id", Integer.toString(m_id));
		addElement(doc, root, "name", m_name);
		addElement(doc, root, "channel", m_channelName);
		addElement(doc, root, "start", Long.toString(m_start.getTime()));
		addElement(doc, root, "stop", Long.toString(m_stop.getTime()));
		addElement(doc, root, "type", Integer.toString(m_type));
		addElement(doc, root, "state", Integer.toString(m_state));
		addElement(doc, root, "status", m_status);
		addElement(doc, root, "capturetype", m_captureType);
		addElement(doc, root, "filepattern", m_filePattern);
		addElement(doc, root, "capturepath", m_capturePath);
		addElement(doc, root, "keepfor", Integer.toString(m_keepFor));
		addElement(doc, root, "autodelete", Boolean.toString(m_bAutoDeletable));
		addElement(doc, root, "posttask", m_postTask);
		addElement(doc, root, "scanbyapp", Boolean.toString(m_bScanByApp));
		addElement(doc, root, "log", m_log.toString());
	}

	private static void addElement(Document doc, Element root, String name, String value) {
		Element item = doc.createElement(name);
		item.appendChild(doc.createTextNode(value));
		root.appendChild(item);
	}

	/**
	 * The key of the item in the schedule list and in the running capture tasks.
	 */
	public String toString() {
		return Integer.toString(m_id);
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public String getChannelName() {
		return m_channelName;
	}

	/**
	 * The channel of the item as it is stored now, or null when there is no such channel.
	 */
	public Channel getChannel() {
		// Looks the name up on every call, so a channel that was renamed or removed afterwards
		// gives null.
		return DataStore.getInstance().getChannel(m_channelName);
	}

	public Channel getRunningChannel() {
		return m_runningChannel;
	}

	public void setRunningChannel(Channel channel) {
		m_runningChannel = channel;
	}

	public Date getStart() {
		return m_start;
	}

	public Date getStop() {
		return m_stop;
	}

	public void setStop(long stop) {
		m_stop = new Date(stop);
	}

	/**
	 * Sets the stop time from the start time.
	 * @param duration The duration in minutes.
	 */
	public void setDuration(int duration) {
		// The 60000L makes the multiplication long, so a large minute count cannot overflow int:
		// 90 minutes becomes 5,400,000 ms.
		m_stop = new Date(m_start.getTime() + duration * 60000L);
	}

	public int getType() {
		return m_type;
	}

	public int getState() {
		return m_state;
	}

	public void setState(int state) {
		m_state = state;
	}

	public String getStatus() {
		return m_status;
	}

	public void setStatus(String status) {
		m_status = status;
	}

	public void setCaptureType(String captureType) {
		m_captureType = captureType;
	}

	/**
	 * The capture type file of the item, or else the one the channel's capture type setting names.
	 */
	public String getCaptureCommandFile() {
		// An empty capture type means the item has none of its own.
		if (!m_captureType.isEmpty()) {
			return m_captureType;
		}
		Channel channel = getChannel();
		// With no channel, the property named "Capture.deftype" is read; otherwise the property
		// named by the channel's capture type is read. When that property is unset, the result is
		// "".
		return DataStore.getInstance().getProperty(channel == null ? "Capture.deftype" : channel.getCapType(), "");
	}

	public String getFilePattern() {
		return m_filePattern;
	}

	public void setFilePattern(String filePattern) {
		m_filePattern = filePattern;
	}

	/**
	 * A new capture file named from the file pattern.
	 */
	public CaptureFile getFileName() {
		// The item's keywords are replaced first, then the running channel's keywords on the
		// result, then formatFilename is applied; before a channel is running, channel keywords
		// stay unreplaced.
		String name = replaceKeywords(m_filePattern);
		if (m_runningChannel != null) {
			name = m_runningChannel.replaceKeywords(name);
		}
		return new CaptureFile(Formatter.formatFilename(name));
	}

	public String getCapturePath() {
		return m_capturePath;
	}

	public void setCapturePath(String capturePath) {
		m_capturePath = capturePath;
	}

	/**
	 * The capture folder of the item, or else the channel's.
	 */
	public String getCapturePathActual() {
		if (!m_capturePath.isEmpty()) {
			return m_capturePath;
		}
		// The running channel, once a capture has set it, comes before the stored channel found by
		// name. With neither, the result is null.
		Channel channel = (m_runningChannel != null ? m_runningChannel : getChannel());
		return (channel == null ? null : channel.getCapturePath());
	}

	public int getKeepFor() {
		return m_keepFor;
	}

	public boolean isAutoDeletable() {
		return m_bAutoDeletable;
	}

	public void setAutoDeletable(boolean bAutoDeletable) {
		m_bAutoDeletable = bAutoDeletable;
	}

	public String getPostTask() {
		return m_postTask;
	}

	public void setPostTask(String postTask) {
		m_postTask = postTask;
	}

	public String getClientName() {
		return m_clientName;
	}

	public void setClientName(String clientName) {
		m_clientName = clientName;
	}

	public boolean isLive() {
		return m_bLive;
	}

	public void setLive(boolean bLive) {
		m_bLive = bLive;
	}

	public boolean isScanByApp() {
		return m_bScanByApp;
	}

	public void setScanByApp() {
		m_bScanByApp = true;
	}

	/**
	 * Marks a scan that a user scheduled; an item the scheduler made stays an app scan.
	 */
	public void setScanByUser() {
		// Order matters: once setScanByApp has run, the user flag stays false, so getDescription
		// shows no "EPG scan".
		if (!m_bScanByApp) {
			m_bScanByUser = true;
		}
	}

	public void setScanEpg() {
		m_bScanEpg = true;
	}

	public boolean isScanEpg() {
		return m_bScanEpg;
	}

	public void abort() {
		m_bAborted = true;
	}

	public boolean isAborted() {
		return m_bAborted;
	}

	public void incrementErrorCount() {
		m_errorCount++;
	}

	public void setRunningStatus(Date time) {
		m_runningStatus = time;
	}

	public void setSignalStatistic(String signalStatistic) {
		log("Signal statistic: " + signalStatistic);
	}

	public void setFrequencyStatistic(String frequencyStatistic) {
		log("Frequency statistic: " + frequencyStatistic);
	}

	/**
	 * Records that the item used the device.
	 * @return <code>true</code> when the item had used the device already.
	 */
	public boolean addCaptureDeviceUsed(CaptureDevice device) {
		// Set.add returns false for a number already present, so the inverted result is true on a
		// repeat use.
		return !m_devicesUsed.add(device.getNumber());
	}

	public boolean isCaptureDeviceUsed(CaptureDevice device) {
		return m_devicesUsed.contains(device.getNumber());
	}

	public boolean isOverlapping(ScheduleItem item) {
		// The ranges are half-open, so items that only touch do not overlap: 20:00–21:00 and
		// 21:00–22:00 gives false.
		return m_start.before(item.m_stop) && item.m_start.before(m_stop);
	}

	/**
	 * Wakes whoever waits for the outcome of the item.
	 */
	public synchronized void notifyResponse() {
		// notifyAll must run while holding this item's monitor, hence synchronized.
		notifyAll();
	}

	public synchronized void log(String s) {
		// A new SimpleDateFormat on each call, because that class is not thread-safe; synchronized
		// keeps the appended lines whole.
		String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " : " + s;
		m_log.append(line).append('\n');
		DVScheduler.log("[" + m_name + "] " + s);
	}

	public String getLog() {
		return m_log.toString();
	}

	public String getDescription() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// The status is added in parentheses only for ERROR or WAITING and only when it differs
		// from the state name: ERROR with "Time passed without a recording" shows "Error (Time
		// passed without a recording)".
		return m_name + " (" + m_channelName + ") " + format.format(m_start) + " - " + format.format(m_stop)
			+ ", " + STATE_NAMES[m_state] + ((m_state == ERROR || m_state == WAITING) && !m_status.equals(STATE_NAMES[m_state]) ? " (" + m_status + ")" : "") + (m_bScanByUser ? ", EPG scan" : "") + (m_errorCount > 0 ? ", errors: " + m_errorCount : "")
			+ (m_runningStatus != null ? ", last running " + format.format(m_runningStatus) : "");
	}

	public String getDescriptionAndLog() {
		return getDescription() + "\n\n" + m_log.toString();
	}

	/**
	 * Makes the next instance of a rolling item, at the first time of its kind whose stop is still
	 * to come, and sets the calendar to its start.
	 */
	public ScheduleItem createNextInstance(Calendar calendar) {
		// The new instance keeps this item's length exactly, whatever its type.
		long duration = m_stop.getTime() - m_start.getTime();
		Calendar start = Calendar.getInstance();
		start.setTime(m_start);
		// The loop always steps at least once and repeats until the new stop lies in the future,
		// skipping missed slots. A DAILY 20:00–20:30 item from two days ago, checked at 19:00,
		// steps to yesterday (already passed) and then to today.
		do {
			switch (m_type) {
			case DAILY:
				start.add(Calendar.DATE, 1);
				break;
			case WEEKLY:
				start.add(Calendar.DATE, 7);
				break;
			case WEEKDAY:
				// Steps a day at a time past Saturday and Sunday: from a Friday, that is Saturday,
				// Sunday, Monday, three days in all.
				do {
					start.add(Calendar.DATE, 1);
				} while (start.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || start.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
				break;
			case MONTHLY:
				start.add(Calendar.MONTH, 1);
				break;
			default:
				// ONCE and EPG_SCAN both land here and step by the EPGScan.hours setting, 24 when
				// unset; a non-numeric value throws NumberFormatException.
				start.add(Calendar.HOUR_OF_DAY, Integer.parseInt(DataStore.getInstance().getProperty("EPGScan.hours", "24")));
				break;
			}
		} while (start.getTimeInMillis() + duration <= System.currentTimeMillis());

		// The constructor takes a new id from the counter; the zero duration is overwritten with
		// the exact stop on the next line.
		ScheduleItem item = new ScheduleItem(m_name, m_channelName, start.getTime(), 0, m_type);
		item.m_stop = new Date(start.getTimeInMillis() + duration);
		item.m_captureType = m_captureType;
		item.m_filePattern = m_filePattern;
		// A copy of an EPG-scan item gets no capture folder of its own.
		item.m_capturePath = (m_bScanEpg ? "" : m_capturePath);
		item.m_keepFor = m_keepFor;
		item.m_bAutoDeletable = m_bAutoDeletable;
		item.m_postTask = m_postTask;
		item.m_bScanByApp = m_bScanByApp;
		// The calendar is the second result: it reports the new start to the caller.
		calendar.setTime(item.m_start);
		return item;
	}

	/**
	 * Replaces $rid, $schedulename, $formatdatetime(pattern) with the start time, and $capturepath.
	 */
	public String replaceKeywords(String s) {
		s = s.replace("$rid", Integer.toString(m_id));
		s = s.replace("$schedulename", m_name);
		// Group 1 is everything up to the first ")". So "$formatdatetime(yyyy-MM-dd HH-mm)" is
		// replaced with the start time in that form; an invalid pattern makes SimpleDateFormat
		// throw IllegalArgumentException.
		Matcher matcher = Pattern.compile("\\$formatdatetime\\(([^)]*)\\)").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// quoteReplacement stops "$" or "\" in the formatted text from being read as group
			// references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(new SimpleDateFormat(matcher.group(1)).format(m_start)));
		}
		matcher.appendTail(sb);
		String capturePath = getCapturePathActual();
		// With no capture folder from the item or a channel, $capturepath becomes empty.
		return sb.toString().replace("$capturepath", capturePath == null ? "" : capturePath);
	}
}
