import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the program: the data store, the web listener and the scheduler.
 */
public class DVScheduler {

	/**
	 * <code>false</code> when running as a service, where commands run as the desktop user go
	 * through the tray helper.
	 */
	public static boolean m_bNormalRun = true;

	private static final int SEND_BUFFER_SIZE = 64 * 1024;
	private static final boolean LOG_CONNECTIONS = true;

	private static EpgLoadTime m_epgLoadTime = null;
	private static Map<String, EpgLoadTime> m_epgScanLoadTimes = new HashMap<String, EpgLoadTime>();
	/**
	 * The items whose start runs on a thread of its own, by their string form.
	 */
	private static Set<String> m_startingItems = new HashSet<String>();

	/**
	 * The save folder must be set before the first getInstance, since setSaveFolder drops the
	 * store and getInstance loads the store from that folder.
	 */
	public static void main(String[] args) throws Exception {
		DataStore.setSaveFolder(args.length > 0 ? args[0] : "data");
		// Only a second argument of exactly "service" switches to service mode.
		m_bNormalRun = !(args.length > 1 && args[1].equals("service"));
		log("Starting with data folder " + new File(DataStore.m_saveFolder).getAbsolutePath() + (m_bNormalRun ? "" : " as a service"));

		// Creating the stores here loads them before any listener or scheduler thread can ask for
		// them.
		DataStore store = DataStore.getInstance();
		CaptureDeviceList.getInstance();
		EpgStore.getInstance();

		// A non-numeric port setting throws here and ends startup.
		int port = Integer.parseInt(store.getProperty("WebServer.port", "8420"));
		// Protocol 1 serves HTTPS on its own port, and the plain port only redirects to it; any
		// other value serves plain HTTP alone.
		if (store.getWebGuiProtocol() == 1) {
			int httpsPort = Integer.parseInt(store.getProperty("WebServer.httpsPort", "8421"));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// An unset password is empty, and the same password opens both the keystore and its
			// key.
			char[] password = store.getProperty("WebServer.keystorePassword", "").toCharArray();
			try (FileInputStream in = new FileInputStream(new File(DataStore.m_saveFolder, store.getProperty("WebServer.keystore", "keystore.jks")))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and random source select the platform defaults.
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			ServerSocket httpsServer = sslContext.getServerSocketFactory().createServerSocket(httpsPort);
			listen(httpsServer, false, httpsPort);
			log("Listening for HTTPS on port " + httpsPort);
			listen(new ServerSocket(port), true, httpsPort);
		}
		else {
			listen(new ServerSocket(port), false, 0);
		}
		log("Listening for HTTP on port " + port);

		// This thread and the listeners keep the program running after main returns.
		Thread scheduler = new Thread(() -> {
			while (true) {
				try {
					// The pause comes first, so a failing pass is not run again at once.
					Thread.sleep(1000);
					schedule();
				}
				catch (Exception e) {
					log("Scheduler error: " + e);
					e.printStackTrace();
				}
			}
		}, "Scheduler");
		scheduler.start();
	}

	/**
	 * Accepts connections on a thread of its own, each handled on its own thread.
	 * @param bRedirect Whether the connections are redirected to the HTTPS port.
	 */
	private static void listen(ServerSocket server, boolean bRedirect, int httpsPort) {
		DataStore store = DataStore.getInstance();
		Thread listener = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Runnable request = bRedirect
						? new HttpRequestRedirect(socket, httpsPort, store.isAllowUnsecureDownload(), SEND_BUFFER_SIZE, LOG_CONNECTIONS)
						: new HttpRequestProcess(socket, SEND_BUFFER_SIZE, LOG_CONNECTIONS);
					// Every connection gets its own thread, so a slow client does not hold up
					// accepting the next one.
					new Thread(request).start();
				}
				catch (Exception e) {
					log("Listener error: " + e);
				}
			}
		}, "Listener " + server.getLocalPort());
		listener.start();
	}

	/**
	 * One pass of the scheduler: starts due items, stops finished captures, deletes due files and
	 * starts the EPG loads and scans that are due.
	 */
	static synchronized void schedule() throws Exception {
		DataStore store = DataStore.getInstance();
		long now = System.currentTimeMillis();

		// Finished captures are stopped first. For an EPG scan item, the capture file is the guide
		// to load.
		for (CaptureTask task : store.m_captureTasks.values()) {
			if (task.isFinished()) {
				ScheduleItem item = task.getScheduleItem();
				task.stopCapture();
				File xmltv = new File(item.getCapturePath());
				if (item.isScanEpg() && xmltv.isFile()) {
					new Thread(new EpgLoaderThread(true, xmltv), "EPG scan load").start();
				}
			}
		}

		// Items are keyed by their string form, the same key as in the schedule list and
		// m_captureTasks. A key in m_startingItems marks a start thread that has not yet taken the
		// lock.
		for (ScheduleItem item : store.getScheduleList().values()) {
			if (item.getState() != ScheduleItem.WAITING || item.isLive() || store.m_captureTasks.containsKey(item.toString())
				|| m_startingItems.contains(item.toString())) {
				continue;
			}
			// The stop time is checked before the start time, so an item whose whole window has
			// passed is never started late.
			if (item.getStop().getTime() <= now) {
				item.setState(ScheduleItem.ERROR);
				item.setStatus("Time passed without a recording");
				item.log("Time passed without a recording");
				// Every type but ONCE rolls, as in CaptureTask.stopCapture.
				if (item.getType() != ScheduleItem.ONCE) {
					// The next instance is counted from the current time.
					store.addScheduleItem(item.createNextInstance(Calendar.getInstance()));
				}
				store.saveSchedules(item, null);
			}
			else if (item.getStart().getTime() <= now) {
				// A start that waits for its task gives up this lock meanwhile (DataStore.runTask),
				// so the other due items start on time.
				m_startingItems.add(item.toString());
				new Thread(() -> {
					// The thread gets the lock only after this pass ends.
					synchronized (DVScheduler.class) {
						try {
							new CaptureTask(item).startCapture();
							store.saveSchedules(item, null);
						}
						catch (Exception e) {
							log("Scheduler error: " + e);
						}
						finally {
							// The mark goes even after a failure, so a later pass can look at the
							// item again.
							m_startingItems.remove(item.toString());
						}
					}
				}, "Start " + item.getName()).start();
			}
		}

		store.deleteDueFiles();

		scheduleEpgLoad(store, now);
		scheduleEpgScans(store, now);
	}

	/**
	 * Starts the load from the EPG providers when due: once at start, then every EPG.reloadHours
	 * or earlier when the stored guide runs out.
	 */
	private static void scheduleEpgLoad(DataStore store, long now) {
		if (store.getProperty("EPG.url", "").isEmpty() && store.getProperty("EPG.service.url", "").isEmpty()
			&& store.getProperty("EPG.files", "").isEmpty()) {
			return;
		}
		// Created on the first pass that finds a provider setting.
		if (m_epgLoadTime == null) {
			m_epgLoadTime = new EpgLoadTime("", "", 0, now);
		}
		// The guide's earliest end is recounted every pass from the channels as they are now, so
		// the old value is reset first.
		m_epgLoadTime.resetMinEpgMaxStopTime();
		for (EpgChannel channel : EpgStore.getInstance().getChannels()) {
			m_epgLoadTime.setMinEpgMaxStopTime(channel.getMaxStartTime(), channel.getMaxStopTime(), channel.getEpgChannelName());
		}
		m_epgLoadTime.resetMinEpgMaxRecordingSchedule();
		for (ScheduleItem item : store.getScheduleList().values()) {
			// Scan items the program added itself take no part in this.
			if (item.getState() == ScheduleItem.WAITING && !item.isScanByApp()) {
				m_epgLoadTime.setMinEpgMaxRecordingSchedule(item);
			}
		}
		long next = m_epgLoadTime.getNextSchedule();
		if (next <= now) {
			// The long factor keeps the product from overflowing an int; 24 hours gives 86,400,000
			// ms, and 1000 hours gives 3,600,000,000 ms.
			long period = Integer.parseInt(store.getProperty("EPG.reloadHours", "24")) * 3600000L;
			// The next time is set before the load starts, so the next pass does not start a
			// second load.
			m_epgLoadTime.m_lastScheduled = now;
			m_epgLoadTime.setNextPeriodicSchedule(now + period);
			log("Loading EPG from the providers, next load at " + new Date(m_epgLoadTime.getNextSchedule()));
			new Thread(new EpgLoaderThread(false, null), "EPG load").start();
		}
	}

	/**
	 * Adds an EPG scan item for each channel marked for EPG scans when its time has come, every
	 * EPGScan.hours for each demodulator setting.
	 */
	private static void scheduleEpgScans(DataStore store, long now) {
		long period = Integer.parseInt(store.getProperty("EPGScan.hours", "24")) * 3600000L;
		for (Channel channel : store.getChannels()) {
			if (!channel.isEpgScan() || channel.hasMembers()) {
				continue;
			}
			// Timers are keyed by demodulator setting, so channels sharing a setting share one
			// timer.
			String setting = channel.getSimilarDemodulatorSetting();
			EpgLoadTime loadTime = m_epgScanLoadTimes.get(setting);
			if (loadTime == null) {
				loadTime = new EpgLoadTime(channel.getName(), setting, 0, now);
				m_epgScanLoadTimes.put(setting, loadTime);
			}
			if (loadTime.getNextSchedule() > now) {
				continue;
			}
			// The timer moves on even when a scan is already planned, so the next scan then comes
			// a full period later.
			loadTime.m_lastScheduled = now;
			loadTime.setNextPeriodicSchedule(now + period);
			boolean bScanPlanned = false;
			for (ScheduleItem item : store.getScheduleList().values()) {
				if (item.getType() == ScheduleItem.EPG_SCAN && item.getChannelName().equals(channel.getName())
					&& (item.getState() == ScheduleItem.WAITING || item.getState() == ScheduleItem.RUNNING)) {
					bScanPlanned = true;
				}
			}
			if (!bScanPlanned) {
				ScheduleItem item = new ScheduleItem("EPG Scan " + channel.getName(), channel.getName(), new Date(now), 10, ScheduleItem.EPG_SCAN);
				// Marked so that scheduleEpgLoad leaves the item out.
				item.setScanByApp();
				item.setCaptureType(store.getProperty("EPGScan.captureType", ""));
				store.addScheduleItem(item);
				store.saveSchedules(item, null);
			}
			log("EPG scan of " + channel.getName() + " planned, next at " + new Date(loadTime.getNextSchedule()));
		}
	}

	public static void log(String s) {
		// A new format each call, since SimpleDateFormat is not thread safe and many threads log.
		System.out.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + s);
	}

	public static void log(StringBuffer sb) {
		log(sb.toString());
	}

	/**
	 * Turns CRLF and CR line breaks into LF.
	 */
	public static String checkBreaks(String s) {
		// CRLF must go first, or "\r\n" would become two breaks; "a\r\nb\rc" gives "a\nb\nc".
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * The non-empty lines of a text.
	 */
	public static String[] getArray(String s) {
		// Lines are trimmed and blank ones dropped; " a \r\n\r\n b" gives ["a", "b"], and an empty
		// text gives an empty array.
		List<String> lines = new ArrayList<String>();
		for (String line : checkBreaks(s).split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line.trim());
			}
		}
		return lines.toArray(new String[0]);
	}
}
