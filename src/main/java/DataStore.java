import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings, channels, tasks, schedule list and auto-delete list of the data folder.
 */
class DataStore {

	/**
	 * The data folder, each with a trailing separator.
	 */
	public static String m_saveFolder = "data" + File.separator;
	/**
	 * All three folders start as the same path and are set together by setSaveFolder.
	 */
	public static String m_saveFolderData = m_saveFolder;
	public static String m_osSaveFolder = m_saveFolder;

	static DataStore m_instance = null;

	/**
	 * The running capture tasks by the string form of their schedule item.
	 */
	public Map<String, CaptureTask> m_captureTasks = new ConcurrentHashMap<String, CaptureTask>();
	/**
	 * Serialises the exchange with the tray helper.
	 */
	public ReentrantLock m_lockDVSTray = new ReentrantLock();
	public int m_nRecordingErrorCount = 0;

	private Properties m_properties = new Properties();
	private Map<String, Channel> m_channels = new LinkedHashMap<String, Channel>();
	private Channel m_defaultChannel = null;
	private Vector<Channel> m_defaultChannels = new Vector<Channel>();
	private HashMap<String, Task> m_tasks = new HashMap<String, Task>();
	private Map<String, ScheduleItem> m_scheduleList = new ConcurrentHashMap<String, ScheduleItem>();
	private Map<String, Long> m_autoDelete = new ConcurrentHashMap<String, Long>();
	/**
	 * Guarded by this object's lock through getStreamPort and returnStreamPort.
	 */
	private TreeSet<Integer> m_streamPortsInUse = new TreeSet<Integer>();
	private Random m_random = new Random();

	/**
	 * Uses the given data folder for the store made next.
	 */
	public static void setSaveFolder(String folder) {
		// Paths are built by appending a name, so the separator is needed: "data" becomes "data/".
		if (!folder.endsWith(File.separator)) {
			folder += File.separator;
		}
		m_saveFolder = folder;
		m_saveFolderData = folder;
		m_osSaveFolder = folder;
		// The next getInstance loads the new folder. References already held keep the old store.
		m_instance = null;
	}

	/**
	 * Synchronized so that two first callers do not load twice.
	 */
	public static synchronized DataStore getInstance() {
		if (m_instance == null) {
			m_instance = new DataStore();
			m_instance.load();
		}
		return m_instance;
	}

	/**
	 * Each file is read on its own. An unreadable one is logged and leaves its part empty, and
	 * properties fall back to the defaults passed to getProperty.
	 */
	private void load() {
		try (InputStream in = new FileInputStream(m_saveFolder + "server.prop")) {
			m_properties.load(in);
		}
		catch (Exception e) {
			DVScheduler.log("Error reading " + m_saveFolder + "server.prop: " + e);
		}

		NodeList nodes = readXml("channels.xml");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			try {
				if (node.getNodeName().equals("channel")) {
					Channel channel = new Channel(node);
					// A later channel with the same name replaces an earlier one.
					m_channels.put(channel.getName(), channel);
				}
				else if (node.getNodeName().equals("defaultchannel")) {
					Channel channel = new Channel(node);
					// A default without a network type serves any network type.
					if (channel.getNetworkTypes().isEmpty()) {
						// Only the first default with no network type and no valid longitude
						// becomes m_defaultChannel; all other defaults go to the list.
						if (channel.isLongitudeValid() || m_defaultChannel != null) {
							m_defaultChannels.add(channel);
						}
						else {
							m_defaultChannel = channel;
						}
					}
					else {
						m_defaultChannels.add(channel);
					}
				}
			}
			catch (Exception e) {
				DVScheduler.log("Error reading a channel of channels.xml: " + e);
			}
		}

		nodes = readXml("tasks.xml");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeName().equals("task")) {
				Element element = (Element) node;
				// A missing or non-"true" runasuser attribute gives false.
				Task task = new Task(element.getAttribute("name"), element.getTextContent().trim(), Boolean.parseBoolean(element.getAttribute("runasuser")));
				m_tasks.put(task.getName(), task);
			}
		}

		nodes = readXml("schedules.xml");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals("item")) {
				try {
					ScheduleItem item = new ScheduleItem(nodes.item(i));
					m_scheduleList.put(item.toString(), item);
				}
				catch (Exception e) {
					DVScheduler.log("Error reading a schedule item of schedules.xml: " + e);
				}
			}
		}

		nodes = readXml("autodelete.xml");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals("file")) {
				Element element = (Element) nodes.item(i);
				// The key is the path text as stored, and the time is in milliseconds since the
				// epoch.
				m_autoDelete.put(element.getTextContent(), Long.parseLong(element.getAttribute("time")));
			}
		}
	}

	/**
	 * The child nodes of the root element of a file of the data folder; none when it cannot be read.
	 */
	static NodeList readXml(String name) {
		File file = new File(m_saveFolder + name);
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement().getChildNodes();
		}
		catch (Exception e) {
			DVScheduler.log("Error reading " + file.getPath() + ": " + e);
			// An empty list makes every loading loop run zero times.
			return new NodeList() {
				public Node item(int index) {
					return null;
				}

				public int getLength() {
					return 0;
				}
			};
		}
	}

	/**
	 * Static and synchronized, so two saves never share a temp file.
	 */
	private static synchronized boolean writeXml(Document doc, String name, StringBuffer sbError) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			File file = new File(m_saveFolder + name);
			File temp = new File(m_saveFolder + name + ".tmp");
			// The file is written to a temp file first and then renamed, so a failed write leaves
			// the previous file in place. The result is the rename's, so it is false when the
			// rename fails.
			transformer.transform(new DOMSource(doc), new StreamResult(temp));
			return temp.renameTo(file);
		}
		catch (Exception e) {
			DVScheduler.log("Error writing " + name + ": " + e);
			if (sbError != null) {
				sbError.append("Error writing " + name + ": " + e + "\n");
			}
			return false;
		}
	}

	private static Document newDocument(String rootName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement(rootName));
		return doc;
	}

	public String getProperty(String key, String defaultValue) {
		return m_properties.getProperty(key, defaultValue);
	}

	public Channel getChannel(String name) {
		return m_channels.get(name);
	}

	public Channel[] getChannels() {
		return m_channels.values().toArray(new Channel[0]);
	}

	/**
	 * The default for any network type at any longitude; a plain channel when none is stored.
	 */
	public Channel getDefaultChannel() {
		if (m_defaultChannel == null) {
			m_defaultChannel = new Channel();
		}
		return m_defaultChannel;
	}

	public Channel getDefaultChannelSpecificNetworkTypeAnyLongitude(Channel channel) {
		return getDefaultChannel(channel, true, false);
	}

	public Channel getDefaultChannelAnyNetworkTypeSpecificLongitude(Channel channel) {
		return getDefaultChannel(channel, false, true);
	}

	public Channel getDefaultChannelSpecificNetworkTypeSpecificLongitude(Channel channel) {
		return getDefaultChannel(channel, true, true);
	}

	private Channel getDefaultChannel(Channel channel, boolean bNetworkType, boolean bLongitude) {
		for (Channel defaultChannel : m_defaultChannels) {
			if (defaultChannel.getNetworkTypes().isEmpty() == bNetworkType || defaultChannel.isLongitudeValid() != bLongitude) {
				continue;
			}
			if (bNetworkType && (channel.getNetworkTypes().isEmpty() || !defaultChannel.getNetworkType().equals(channel.getNetworkType()))) {
				continue;
			}
			if (bLongitude && !defaultChannel.isLocationEqual(channel)) {
				continue;
			}
			return defaultChannel;
		}
		return null;
	}

	public HashMap<String, Task> getTaskList() {
		return m_tasks;
	}

	public Map<String, ScheduleItem> getScheduleList() {
		return m_scheduleList;
	}

	public void addScheduleItem(ScheduleItem item) {
		m_scheduleList.put(item.toString(), item);
	}

	public void removeScheduleItem(String key) {
		m_scheduleList.remove(key);
	}

	/**
	 * Writes the schedule list, live items left out, to schedules.xml.
	 * @param item The item that changed; it is logged.
	 * @param sbError Collects the error, when not null.
	 */
	public boolean saveSchedules(ScheduleItem item, StringBuffer sbError) {
		try {
			Document doc = newDocument("schedules");
			// Items are copied out to sort; the file lists them by start time.
			List<ScheduleItem> items = new ArrayList<ScheduleItem>(m_scheduleList.values());
			items.sort((i1, i2) -> i1.getStart().compareTo(i2.getStart()));
			for (ScheduleItem scheduleItem : items) {
				// Live items are never written, so they do not come back after a restart.
				if (!scheduleItem.isLive()) {
					Element element = doc.createElement("item");
					scheduleItem.getXML(doc, element);
					doc.getDocumentElement().appendChild(element);
				}
			}
			if (item != null) {
				DVScheduler.log("Saving schedules: " + item.getDescription());
			}
			return writeXml(doc, "schedules.xml", sbError);
		}
		catch (Exception e) {
			DVScheduler.log("Error saving schedules: " + e);
			return false;
		}
	}

	/**
	 * Puts a file on the auto-delete list, when it is not there yet.
	 * @param keepForMinutes Minutes from now; -1 means as soon as possible.
	 */
	public void addAutoDeleteFile(File file, int keepForMinutes) {
		// Any negative value means now; 90 minutes is 5,400,000 ms. The long factor keeps large
		// minute counts from overflowing.
		long time = System.currentTimeMillis() + (keepForMinutes < 0 ? 0 : keepForMinutes * 60000L);
		// A file already listed keeps its earlier time. The list is not saved here.
		m_autoDelete.putIfAbsent(file.getAbsolutePath(), time);
	}

	public boolean saveAutoDeleteList(StringBuffer sbError) {
		try {
			Document doc = newDocument("autodelete");
			for (Map.Entry<String, Long> entry : m_autoDelete.entrySet()) {
				Element element = doc.createElement("file");
				element.setAttribute("time", Long.toString(entry.getValue()));
				element.appendChild(doc.createTextNode(entry.getKey()));
				doc.getDocumentElement().appendChild(element);
			}
			return writeXml(doc, "autodelete.xml", sbError);
		}
		catch (Exception e) {
			DVScheduler.log("Error saving the auto-delete list: " + e);
			return false;
		}
	}

	/**
	 * Deletes the files on the auto-delete list whose time has come, once no capture writes them.
	 */
	public void deleteDueFiles() {
		boolean bChanged = false;
		Iterator<Map.Entry<String, Long>> it = m_autoDelete.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Long> entry = it.next();
			// A file that a running capture still writes waits for a later pass.
			if (entry.getValue() <= System.currentTimeMillis() && getCaptureTask(entry.getKey()) == null) {
				File file = new File(entry.getKey());
				// A file already gone counts as deleted. A failed delete stays listed and is tried
				// again on the next pass.
				if (!file.exists() || file.delete()) {
					DVScheduler.log("Auto-deleted " + entry.getKey());
					it.remove();
					bChanged = true;
				}
			}
		}
		if (bChanged) {
			saveAutoDeleteList(null);
		}
	}

	/**
	 * Deletes a file and takes it off the auto-delete list.
	 */
	public boolean deleteFile(File file) {
		// A file that does not exist counts as deleted.
		if (file.exists() && !file.delete()) {
			return false;
		}
		if (m_autoDelete.remove(file.getAbsolutePath()) != null) {
			saveAutoDeleteList(null);
		}
		return true;
	}

	/**
	 * The running task one of whose capture files has the given full path.
	 */
	public CaptureTask getCaptureTask(String path) {
		for (CaptureTask task : m_captureTasks.values()) {
			CaptureFile captureFile = task.getCaptureFile();
			if (captureFile == null) {
				continue;
			}
			for (int i = 0; i < captureFile.getFilenameCount(); i++) {
				// Absolute paths are compared, the same form addAutoDeleteFile stores.
				if (new File(captureFile.getFullPath(i)).getAbsolutePath().equals(path)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * Takes the first free port of StreamPort.first to StreamPort.last; -1 when all are in use.
	 */
	public synchronized int getStreamPort() {
		int first = Integer.parseInt(getProperty("StreamPort.first", "8500"));
		int last = Integer.parseInt(getProperty("StreamPort.last", "8599"));
		// The range is inclusive, 8500 to 8599 by default, which is 100 ports. The lowest free
		// port wins. Each port stays taken until returnStreamPort.
		for (int port = first; port <= last; port++) {
			if (m_streamPortsInUse.add(port)) {
				return port;
			}
		}
		DVScheduler.log("No free stream port");
		return -1;
	}

	public synchronized void returnStreamPort(int port) {
		m_streamPortsInUse.remove(port);
	}

	public int randomInt(int n) {
		// n must be positive, or nextInt throws.
		return m_random.nextInt(n);
	}

	public long randomLong() {
		// Clearing the sign bit keeps the result in 0..Long.MAX_VALUE.
		return m_random.nextLong() & Long.MAX_VALUE;
	}

	/**
	 * Replaces $host with the address of this machine.
	 */
	public String replaceKeywords(String s) {
		if (s.contains("$host")) {
			try {
				s = s.replace("$host", InetAddress.getLocalHost().getHostAddress());
			}
			catch (Exception e) {
				// Every $host in the text is replaced, falling back to loopback when the local
				// address cannot be found.
				s = s.replace("$host", "127.0.0.1");
			}
		}
		return s;
	}

	/**
	 * Runs a command at once through CommandWaitThread and writes its outcome to the logger when
	 * it ends.
	 * @param delay Seconds that a synchronous call waits at most for the command to end, without
	 * holding the scheduler's lock meanwhile.
	 * @param bSynchronous Whether to wait for the command to end.
	 * @return <code>false</code> when the command is empty, or it ran synchronously and failed or
	 * still runs.
	 */
	public boolean runTask(Task task, String command, int delay, boolean bSynchronous, Logger logger) {
		if (command == null || command.trim().isEmpty()) {
			logger.log("Task (" + task.getName() + ") has an empty command, skipped");
			return false;
		}
		CommandWaitThread commandThread = new CommandWaitThread(command, 0, "", task.isRunAsUser());
		Thread thread = new Thread(commandThread, "Task " + task.getName());
		thread.start();
		// The outcome is logged exactly once: inline when the command ended within the delay,
		// otherwise on a thread of its own.
		Runnable waiter = () -> {
			try {
				thread.join();
			}
			catch (InterruptedException e) {
			}
			logger.log("Task (" + task.getName() + ") ended with exit code " + commandThread.getExitCode()
				+ "\n" + commandThread.getLog() + commandThread.getInputStreamString());
		};
		if (bSynchronous) {
			// A start waits with the scheduler's lock given up, so other starts go on meanwhile;
			// the device it waits on stays taken (CaptureDevice.setStarting).
			synchronized (DVScheduler.class) {
				// Waiting needs the monitor held; wait releases it fully, even when the caller
				// already holds it. A delay of 30 polls every 100 ms for up to 30,000 ms, and an
				// interrupt ends the wait early.
				for (long end = System.currentTimeMillis() + delay * 1000L; thread.isAlive() && System.currentTimeMillis() < end; ) {
					try {
						DVScheduler.class.wait(100);
					}
					catch (InterruptedException e) {
						break;
					}
				}
			}
			if (!thread.isAlive()) {
				waiter.run();
				Integer exitCode = commandThread.getExitCode();
				// With no exit code, a command run as the desktop user counts as done, any other
				// as failed.
				return exitCode == null ? commandThread.isRunAsUser() : exitCode == 0;
			}
			logger.log("Task (" + task.getName() + ") still runs after " + delay + " seconds, not waited for any longer");
		}
		new Thread(waiter, "Task wait " + task.getName()).start();
		// An asynchronous call returns true, and a timed-out synchronous one returns false.
		return !bSynchronous;
	}

	public boolean isAllowUnsecureDownload() {
		// Only the exact text "Yes" allows it.
		return getProperty("WebServer.allowUnsecureDownload", "No").equals("Yes");
	}

	public int getWebGuiProtocol() {
		// A non-numeric setting throws.
		return Integer.parseInt(getProperty("WebServer.protocol", "0"));
	}
}
