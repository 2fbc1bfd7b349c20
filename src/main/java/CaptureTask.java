import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The actions of a schedule item.
 */
class CaptureTask {
	/**
	 * Error.
	 */
	public final static int STATUS_ERROR = -1;
	/**
	 * There is no available device.
	 */
	public final static int STATUS_NO_DEVICE_AVAILABLE = -2;
	/**
	 * The setting of the demodulator conflicts with already running device(s).
	 */
	public final static int STATUS_SETTING_CONFLICT_RECORD = -3;
	/**
	 * The setting of the demodulator conflicts with a parent or child device.
	 */
	public final static int STATUS_SETTING_CONFLICT_PARENT_CHILD = -4;
	/**
	 * Timeout.
	 */
	public final static int STATUS_TIMEOUT = -5;
	/**
	 * Return value of all Capture and CaptureProcess method calls OK.
	 */
	public final static int STATUS_OK = 0;
	/**
	 * The capture is finished.
	 */
	public final static int STATUS_FINISHED = 1;

	private ScheduleItem m_item = null;
	private DataStore m_store = null;
	private long m_start = -1;
	private long m_stop = -1;
	private CaptureFile m_captureFile = null;
	private CaptureProcess m_captureProcess = null;

	/**
	 * Set from the "Capture Engine->" line and compared by name with the engine of a running
	 * device to decide whether that device can be shared.
	 */
	private CaptureEngine m_captureEngine = new CaptureEngine();

	private long m_lastResponseTime = 0;
	private long m_keepAliveTime = 0;
	private long m_idleTimeout = 0;

	// Marks if this action is originated from being a live stream then
	// becoming a recording.
	private boolean m_bLiveToNormal = false;

	/**
	 * -1 means no port is needed, 0 means the command asks for one, and above 0 a port is held.
	 */
	private int m_streamPort = -1;
	private String m_createFileName = "";
	private String m_createFileType = "";
	private String m_createFileContent = "";
	private String m_redirect = "";
	private int m_redirectDelay = 0;
	private int m_redirectWhenFilesExist = 0;
	private String m_stopRecordingCommand = "";

	/**
	 * Returns the string representation that describes the error code of this class.
	 * @param status The error code.
	 * @return The string description of the error code.
	 */
	public static String getStatus(int status) {
		// Only 0, -1 and -2 have a text; every other code, including STATUS_FINISHED, gives
		// "Unknown".
		switch (status) {
		case CaptureTask.STATUS_OK:
			return "ok";
		case CaptureTask.STATUS_ERROR:
			return "error";
		case CaptureTask.STATUS_NO_DEVICE_AVAILABLE:
			return "no available device";
		default:
			return "Unknown";
		}
	}

	/**
	 * Constructs a capture task of a schedule item.
	 * @param item The schedule item.
	 * @throws Exception
	 */
	public CaptureTask(ScheduleItem item)
		throws Exception {
		m_store = DataStore.getInstance();
		m_item = item;
	}

	/**
	 * The ScheduleItem.
	 * @return The ScheduleItem.
	 */
	public ScheduleItem getScheduleItem() {
		return m_item;
	}

	/**
	 * Return the best of the channel with members (combination of other channels).
	 * @param parent Selected ChannelWithMembers in the Combo Box of the corresponding radio button.
	 * @return The best member channel.
	 * @throws ResultException
	 */
	public Channel getBestChannel_ChannelWithMembers(Channel parent)
		throws ResultException {
		return getBestChannel_ChannelWithMembers(parent.getMemberChannels(), false, m_captureProcess==null ? null : m_captureProcess.getCaptureDevice());
	}

	/**
	 * Picks the member channel whose device-channel pair sorts best. It throws ResultException
	 * with STATUS_NO_DEVICE_AVAILABLE when members have devices but none fits. It throws
	 * STATUS_ERROR when no member is valid with a device of its network type.
	 */
	private Channel getBestChannel_ChannelWithMembers(Vector<Channel> channels, boolean bSaveStatus, CaptureDevice captureDevice)
		throws ResultException {
		Vector<ScheduleItem> immediateOverlapping = new Vector<ScheduleItem>();
		{
			ScheduleItem[] inuseItems = m_store.getScheduleList().values().toArray(new ScheduleItem[0]);
			for (int i = 0; i < inuseItems.length; i++) {
				int state = inuseItems[i].getState();
				if (state == ScheduleItem.WAITING || state == ScheduleItem.RUNNING || state == ScheduleItem.RESTART) {
					// Items are matched by their string form, so the item itself is not counted as
					// overlapping.
					if(inuseItems[i].toString().equals(m_item.toString())) {
						continue; // Do not count self.
					}
					if (!m_item.isOverlapping(inuseItems[i])) {
						continue;
					}
					m_item.log("Overlapping schedule:" + inuseItems[i].getDescription());
					immediateOverlapping.add(inuseItems[i]);
				}
			}
			m_item.log("Number of immediate overlapping schedules:" + immediateOverlapping.size());
		}

		CaptureDeviceList captureDeviceList = CaptureDeviceList.getInstance();
		Vector<Device> availableDevices = new Vector<Device>();

		Channel memberWithDevice = null;
		for (int i = 0; i < channels.size(); i++) {
			Channel channel = channels.get(i);
			if (channel != null  &&  channel.isDataValid()) {
				if(captureDeviceList.getDeviceCountByChannelWithNoParent(channel) > 0) {
					// Whether any member has one decides below between "will try again" and "no valid
					// channel".
					if(memberWithDevice == null) {
						memberWithDevice = channel;
					}
					getDevicesStatus_ChannelWithMembers(channel, i, immediateOverlapping, availableDevices, captureDevice);
				}
			}
		}

		// A single candidate is returned without the previous-use check and without being logged.
		if(availableDevices.size() == 1) {
			return availableDevices.firstElement().m_channel;
		}
		else if(!availableDevices.isEmpty()) {
			m_item.log("Found " + availableDevices.size() + " available device-channel pairs");

			// 1. sort based on minimum conflict
			// 2. sort based on device status
			// 3. sort based on device order in list of devices
			Collections.sort(availableDevices, new Comparator<Device>() {
				public int compare(Device d1, Device d2) {
					// The order is ascending: lower conflict first, then lower status value, then
					// lower device index. The status values rank a device capturing the same
					// setting (1) ahead of surfing (2), EPG scan (3), idle with the same setting
					// (4), idle with a compatible hard setting (5), free (6) and EPG scan with a
					// compatible hard setting (7). The subtractions stay small because conflicts
					// are clamped to 0 or more and statuses and indexes are small.
					int nResult = d1.m_conflict - d2.m_conflict;
					if (nResult == 0) {
						nResult = d1.m_deviceStatus - d2.m_deviceStatus;
						if (nResult == 0) {
							nResult = d1.m_deviceOrder - d2.m_deviceOrder;
						}
					}
					return nResult;
				}
			});

			Vector<Device> alreadyUsed = new Vector<Device>();

			// Use the first pair in sorted order, skipping free devices that have failed before
			int count = 0;
			// The first pair that is not free is returned at once, whatever its history. A free
			// pair is returned only if this item has not used its device before; free pairs
			// already used are collected and skipped.
			while (count < availableDevices.size()) {
				Device device = availableDevices.get(count);

				CaptureDevice dev = captureDeviceList.getDeviceAt(device.m_deviceOrder);

				m_item.log((count + 1) + ". Conflict score:" + device.m_conflict + ", Status:" + device.m_deviceStatus
					+ ", Device:" + device.m_deviceOrder + ". " + dev.getName() + " - " + dev.getNetworkType()
					+ ", Channel:" + device.m_channelOrder + ". " + device.m_channel.getName());
				if(device.m_deviceStatus == DEVICE_FREE) {
					if(m_item.isCaptureDeviceUsed(dev)) {
						m_item.log("Skipping device due to previous failure");
						alreadyUsed.add(availableDevices.get(count));
						++count;
						continue;
					}

					Channel channel = device.m_channel;

					// The remaining pairs are only logged; the choice is already made.
					for (int j = count + 1; j < availableDevices.size(); j++) {
						device = availableDevices.get(j);
						dev = captureDeviceList.getDeviceAt(device.m_deviceOrder);
						m_item.log((j + 1) + ". Conflict score:" + device.m_conflict + ", Status:" + device.m_deviceStatus
							+ ", Device:" + device.m_deviceOrder + ". " + dev.getName() + " - " + dev.getNetworkType()
							+ ", Channel:" + device.m_channelOrder + ". " + device.m_channel.getName());
					}
					return channel;
				}

				Channel channel = device.m_channel;

				for (int j = count + 1; j < availableDevices.size(); j++) {
					device = availableDevices.get(j);
					dev = captureDeviceList.getDeviceAt(device.m_deviceOrder);
					m_item.log((j + 1) + ". Conflict score:" + device.m_conflict + ", Status:" + device.m_deviceStatus
						+ ", Device:" + device.m_deviceOrder + ". " + dev.getName() + " - " + dev.getNetworkType()
						+ ", Channel:" + device.m_channelOrder + ". " + device.m_channel.getName());
				}

				return channel;
			}

			// Selects a random free device-channel pair if the previous runs of all free devices failed previously
			m_item.log("All free device-channel pair(s) have failed previously, choosing one randomly");
			// This is reached only when every sorted pair was free and already used, so
			// alreadyUsed then holds all of them and is not empty.
			int nRandomIndex = m_store.randomInt(alreadyUsed.size());
			return alreadyUsed.get(nRandomIndex).m_channel;
		}
		else {
			if(memberWithDevice != null) {
				if (m_item.isLive()) {
					m_item.setStatus("No channel has an available device");
					DVScheduler.log("No channel has an available device");
					// bSaveStatus is true only when called from startCapture. The public lookup
					// throws without changing the item's state.
					if(bSaveStatus) {
						m_item.setState(ScheduleItem.ERROR);
						m_item.notifyResponse();
					}
					throw new ResultException(STATUS_NO_DEVICE_AVAILABLE);
				}

				m_item.setStatus("Waiting for retry");
				m_item.log("No channel has an available device, will try again");
				if(bSaveStatus) {
					m_item.setState(ScheduleItem.WAITING);
					m_item.notifyResponse();
				}
				throw new ResultException(STATUS_NO_DEVICE_AVAILABLE);
			}
			else {
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.ERROR);
				m_item.setStatus("Error no valid channel");
				m_item.log("Error no valid channel");
				m_store.m_nRecordingErrorCount++;
				m_item.notifyResponse();
				throw new ResultException(STATUS_ERROR);
			}
		}
	}

	/**
	 * Starts the capture with the given schedule item.
	 * @return The status of the action.
	 */
	public int startCapture()
	{
		Channel channel = m_item.getChannel();
		if(channel == null) {
			m_item.incrementErrorCount();
			m_item.setState(ScheduleItem.ERROR);
			m_item.setStatus("Error channel not found");
			m_item.log("Channel object was not found in Channel List");
			m_store.m_nRecordingErrorCount++;
			m_item.notifyResponse();
			return STATUS_ERROR;
		}
		m_item.log("Channel data loaded from Item : " + channel.getName());
		if(!channel.hasMembers()) {
			if(!channel.isDataValid()) {
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.ERROR);
				m_item.setStatus("Error channel object has invalid data");
				m_item.log("Channel object has invalid configuration data");
				m_store.m_nRecordingErrorCount++;
				m_item.notifyResponse();
				return STATUS_ERROR;
			}

			// Schedule item's running channel changes.
			m_item.setRunningChannel(channel);

			m_captureFile = getFullFileName();
		}
		else {
			Vector<Channel> members = channel.getMemberChannels();
			// The first member becomes the running channel before getFullFileName, which reads the
			// running channel to build the path of an EPG scan.
			m_item.setRunningChannel(members.firstElement());
			m_captureFile = getFullFileName();

			if (m_captureFile == null) {
				m_item.notifyResponse();
				return STATUS_ERROR;
			}

			try {
				// With bSaveStatus true the item's state and status are already set when the
				// exception comes back.
				channel = getBestChannel_ChannelWithMembers(members, true, null);
			}
			catch(ResultException e) {
				// The result is STATUS_NO_DEVICE_AVAILABLE or STATUS_ERROR.
				return e.getResult();
			}

			// Schedule item's running channel changes after from the first member becomes channel with available device.
			m_item.setRunningChannel(channel);
			// The file name is worked out again so it reflects the chosen member.
			m_captureFile = getFullFileName();
		}
		if (m_captureFile == null) {
			m_item.notifyResponse();
			return STATUS_ERROR;
		}

		{
			String savedInDirectory = m_captureFile.getDirectory();
			// An empty directory comes from a capture type without file name lines; such an item
			// skips this check.
			if(savedInDirectory!=null && !savedInDirectory.isEmpty() && !dirExists(savedInDirectory)) {
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.ERROR);
				m_item.setStatus("Error capture directory");
				m_item.log("The capture directory (" + savedInDirectory + ") does not exist, can not capture");
				m_store.m_nRecordingErrorCount++;
				m_item.notifyResponse();
				return STATUS_ERROR;
			}
		}

		// m_streamPort is 0 only when the capture command contains $streamport, and -1 means no
		// port is needed. A positive value means a port is already held, so a second call does not
		// take another.
		if(m_streamPort == 0) {
			m_streamPort = m_store.getStreamPort();
			m_captureFile.setStreamPort(m_streamPort);
		}

		//Replace all $KEYVALUE like $host, $schedulename, $formatdatetime(yyyy)
		m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, null, m_item, channel);

		writeLog(channel);

		return startCapture(channel);
	}

	private void writeLog(Channel channel) {
		DVScheduler.log("About to start capture");
		m_item.log("Schedule Name : " + m_item.getName());
		m_item.log("File Pattern : " + m_item.getFilePattern());
		m_item.log("File Name : " + (new File(m_captureFile.getFullPath())).getName());
		m_item.log("File Path : " + (new File(m_captureFile.getFullPath())).getParent());
		m_item.log("Channel Name : " + channel.getName());
		m_item.log("Setting : " + (channel.getDemodulatorName().isEmpty() ? "" : channel.getDemodulatorName() + " : ")
			+ channel.getSimilarDemodulatorSetting());
		m_item.log("Channel : " + channel.getSelectionDescription());
		m_item.log("Capture Type : " + m_item.getCaptureCommandFile());
	}

	private static int getMax(int n1, int n2) {
		if (n1 > n2) {
			return n1;
		}
		return n2;
	}

	private static long getMax(long n1, long n2) {
		if (n1 > n2) {
			return n1;
		}
		return n2;
	}

	// Gets the minimum conflict of members of a channels with member (of channels).
	private int getMinConflictMembers_ChannelWithMembers(String strNetworkType, String strSetting, Set<String> alreadyInUse, Vector<ScheduleItem> immediateOverlappingItems, int nListIndex) {
		// Returns the lowest conflict reachable by picking one member of the overlapping item at
		// nListIndex, together with all items after it. Only members of strNetworkType are tried.
		int nConflict;
		int nMinimumConflict = Integer.MAX_VALUE;

		ScheduleItem item = immediateOverlappingItems.get(nListIndex);
		Vector<Channel> memberChannels = item.getChannel().getMemberChannels();
		int memberSize = memberChannels.size();

		for (int i = 0; i < memberSize; ++i) {
			// Create a new temporary set and copy the elements
			Set<String> tempInUse = new HashSet<String>();
			tempInUse.addAll(alreadyInUse);

			Channel currentMemberChannel = memberChannels.get(i);
			if(currentMemberChannel == null) {
				continue;
			}
			if (!currentMemberChannel.getNetworkType().equals(strNetworkType)) {
				continue;
			}
			nConflict = 0;

			String strOtherSetting = currentMemberChannel.getSimilarDemodulatorSetting();
			if (!strSetting.equals(strOtherSetting) && !tempInUse.contains(strOtherSetting)) {
				// Example: 4 members give 1000 / 4 = 250 per new setting, and 3 members give 333
				// by integer division. More than 1000 members give 0. A member's setting therefore
				// weighs less than the 1000 counted for a fixed channel.
				nConflict += 1000 / memberSize;	// New setting, weighted by the number of members
				tempInUse.add(strOtherSetting);
			}

			for(int j = nListIndex+1; j < immediateOverlappingItems.size(); ++j) {
				item = immediateOverlappingItems.get(j);

				Channel channel = item.getChannel();
				if(channel == null) {
					continue;
				}

				if(channel.hasMembers()) {
					if(item.getState() == ScheduleItem.RUNNING) {
						strOtherSetting = item.getRunningChannel().getSimilarDemodulatorSetting();
						if (!strSetting.equals(strOtherSetting) && !tempInUse.contains(strOtherSetting)) {
							tempInUse.add(strOtherSetting);
							nConflict += 1000;	// Set does not have this setting
						}
					}
					else {
						// This is the same hand-off as in the caller: the recursion covers every
						// item after j, so the loop stops here.
						nConflict += getMinConflictMembers_ChannelWithMembers(strNetworkType, strSetting, tempInUse, immediateOverlappingItems, j);
						break;
					}
				}
				else if(channel.getNetworkType().equals(strNetworkType)) {
					strOtherSetting = channel.getSimilarDemodulatorSetting();
					if (!strSetting.equals(strOtherSetting) && !tempInUse.contains(strOtherSetting)) {
						tempInUse.add(strOtherSetting);
						nConflict += 1000;	// Set does not have this setting
					}
				}
			}
			// A score can only be 0 or more here, so a member scoring 0 ends the search at once.
			if (nConflict <= 0) {
				// 0 is definitely the lowest value
				return 0;
			}
			if (nConflict < nMinimumConflict) {
				nMinimumConflict = nConflict;
			}
		}
		// This is also reached when every member is null; such an item then adds nothing to the
		// caller's score.
		if (nMinimumConflict == Integer.MAX_VALUE) {	// No member with a matching network type
			return 0;
		}
		return nMinimumConflict;
	}

	private int getMinConflict_ChannelWithMembers(String strNetworkType, String strSetting, Vector<ScheduleItem> immediateOverlappingItems) {
		CaptureDeviceList captureDeviceList = CaptureDeviceList.getInstance();
		Set<String> alreadyInUse = new HashSet<String>();

		// Each device of the network type beyond the first lowers the conflict by 1000
		int nConflictFactor = (1 - captureDeviceList.getDeviceCountWithNoParent(strNetworkType)) * 1000;

		for(int i = 0; i < immediateOverlappingItems.size(); ++i) {
			ScheduleItem item = immediateOverlappingItems.get(i);
			Channel channel = item.getChannel();
			if(channel == null) {
				continue;
			}

			if(channel.hasMembers()) {
				if(item.getState() == ScheduleItem.RUNNING) {
					String strOtherSetting = item.getRunningChannel().getSimilarDemodulatorSetting();
					if (!strSetting.equals(strOtherSetting) && !alreadyInUse.contains(strOtherSetting)) {
						alreadyInUse.add(strOtherSetting);
						nConflictFactor += 1000;	// Set does not have this setting
					}
				}
				else {
					// The first overlapping item that has members and is not running hands the
					// rest of the list to the recursive call, which scans every item after index i
					// itself. The break keeps those later items from being counted twice.
					nConflictFactor += getMinConflictMembers_ChannelWithMembers(strNetworkType, strSetting, alreadyInUse, immediateOverlappingItems, i);
					break;
				}
			}
			else if(channel.getNetworkType().equals(strNetworkType)) {
				String strOtherSetting = channel.getSimilarDemodulatorSetting();
				if (!strSetting.equals(strOtherSetting) && !alreadyInUse.contains(strOtherSetting)) {
					alreadyInUse.add(strOtherSetting);
					nConflictFactor += 1000;	// Set does not have this setting
				}
			}
		}
		// Negative totals are clamped to 0, so every device with room scores the same and the sort
		// falls back to device status. The score depends only on network type and setting, so all
		// devices paired with one channel get the same conflict value.
		return (nConflictFactor < 0 ? 0 : nConflictFactor);
	}

	/**
	 * These values are the sort key in getBestChannel_ChannelWithMembers, where smaller sorts
	 * first. Renumbering them changes which device-channel pair wins.
	 */
	private static int DEVICE_RUNNING_CAPTURE	= 1;
 	private static int DEVICE_RUNNING_SURF		= 2;
	private static int DEVICE_RUNNING_EPGSCAN	= 3;
	private static int DEVICE_RUNNING_IDLE		= 4;
	private static int DEVICE_RUNNING_IDLEHARD	= 5;
	private static int DEVICE_FREE				= 6;
	private static int DEVICE_RUNNING_EPGSCAN_HARD = 7;

	/**
	 * One device-channel candidate: m_deviceOrder is the index in CaptureDeviceList and
	 * m_channelOrder is the index in the member list.
	 */
	private class Device {
		int m_conflict;
		int m_deviceStatus;
		int m_channelOrder;
		int m_deviceOrder;
		Channel m_channel;
	}

	// Device status values: 2 = capturing, 1 = idle, 0 = free
	private void getDevicesStatus_ChannelWithMembers(Channel channel, int nChannelOrder, Vector<ScheduleItem> immediateOverlappingItems, Vector<Device> availableDevices, CaptureDevice runningDevice)
	{
		// For every device in the list this adds one Device entry for channel if the device fits a
		// branch; devices that fit none are left out. The capturing and idle branches also need
		// the same engine name, and both engines must be able to record multiple captures. Parent
		// and child compatibility is not checked here.
		final String strNetwork = channel.getNetworkType();
		final String strSetting = channel.getSimilarDemodulatorSetting();

		CaptureDeviceList deviceList = CaptureDeviceList.getInstance();
		for (int i = 0; i < deviceList.getDeviceCount(); i++) {
			CaptureDevice dev = deviceList.getDeviceAt(i);
			CaptureEngine engine = dev.getCaptureProcess() == null ? null : dev.getCaptureProcess().getCaptureEngine();
			int nStatus = dev.getStatus();
			// A device whose only capture is this task's own counts as idle, so switching this
			// task to another member can reuse it like an idle device. runningDevice is null on a
			// first start, so nothing is downgraded then.
			if(nStatus == 2) {
				// The device only runs this capture, so treat it as idle
				if(dev == runningDevice && dev.getCaptureProcess().getTotalCapture() <= 1) {
					nStatus = 1;
				}
			}
			boolean bEpgScan = dev.isEpgScan();

			Device device = new Device();
			device.m_conflict = getMinConflict_ChannelWithMembers(strNetwork, strSetting, immediateOverlappingItems);
			device.m_channelOrder = nChannelOrder;
			device.m_deviceOrder = i;
			device.m_channel = channel;

			if (nStatus == 2
				&& dev.getSetting().equals(strSetting)
				&& m_captureEngine.getName().equals(engine.getName())
				&& m_captureEngine.isCanRecordMultiple()
				&& engine.isCanRecordMultiple())
			{
				if(dev.getCaptureProcess().isSurf()) {
					device.m_deviceStatus = DEVICE_RUNNING_SURF;
					availableDevices.add(device);
				}
				else {
					device.m_deviceStatus = DEVICE_RUNNING_CAPTURE;
					availableDevices.add(device);
				}
			}
			else if (nStatus == 1
					 && dev.getSetting().equals(strSetting)
					 && m_captureEngine.getName().equals(engine.getName())
					 && m_captureEngine.isCanRecordMultiple()
					 && engine.isCanRecordMultiple())
			{
				if(bEpgScan) {
					device.m_deviceStatus = DEVICE_RUNNING_EPGSCAN;
				}
				else {
					device.m_deviceStatus = DEVICE_RUNNING_IDLE;
				}
				availableDevices.add(device);
			}
			else if (nStatus == 1
				 && dev.isHardSettingCompatible(channel)
				 && m_captureEngine.getName().equals(engine.getName())
				 && m_captureEngine.isCanRecordMultiple()
				 && engine.isCanRecordMultiple())
			{
				if(bEpgScan) {
					device.m_deviceStatus = DEVICE_RUNNING_EPGSCAN_HARD;
				}
				else {
					device.m_deviceStatus = DEVICE_RUNNING_IDLEHARD;
				}
				availableDevices.add(device);
			}
			else if (dev.isNetworkTypeCompatible(strNetwork) && nStatus == 0)
			{
				device.m_deviceStatus = DEVICE_FREE;
				availableDevices.add(device);
			}
		}
	}

	/**
	 * Devices are tried in this order. First comes a device already capturing the same setting,
	 * taken straight from the loop in list order. Then a surfing device, then an idle EPG-scan
	 * device with the same setting, then an idle device with the same setting, then an idle device
	 * with a compatible hard setting. After that comes a free device, and last an idle EPG-scan
	 * device with a compatible hard setting. Every branch returns, so only one device is tried per
	 * call.
	 */
	private int startCapture(Channel channel) {
		// The final channel to capture of a schedule item.
		m_item.setRunningChannel(channel);

		CaptureDeviceList deviceList = CaptureDeviceList.getInstance();
		int nReturn = STATUS_ERROR;

		// Allocate stream port if there is a need
		if(m_streamPort == 0) {
			m_streamPort = m_store.getStreamPort();
			m_captureFile.setStreamPort(m_streamPort);
		}

		// Candidate devices:
		// Device running EPG scan with a same setting.
		// Device running EPG scan with a different setting.
		// Idle state device with same setting.
		// Idle state device with different setting.
		// Inactive device.
		// Device used for channel surfing.
		Vector<CaptureDevice> vectorEpgSameSetting = new Vector<CaptureDevice>();
		Vector<CaptureDevice> vectorEpgDiffSetting = new Vector<CaptureDevice>();
		Vector<CaptureDevice> vectorIdleSameSetting = new Vector<CaptureDevice>();
		Vector<CaptureDevice> vectorIdleDiffSetting = new Vector<CaptureDevice>();
		Vector<CaptureDevice> vectorFreeDev = new Vector<CaptureDevice>();
		Vector<CaptureDevice> vectorSurf = new Vector<CaptureDevice>();

		// Classify the devices; a device already capturing with the same setting is used right away
		// Device status values: 2 = capturing, 1 = idle, 0 = free
		for (int i=0; i<deviceList.getDeviceCount(); i++) {
			CaptureDevice dev = deviceList.getDeviceAt(i);

				CaptureEngine engine = null;
				if(dev.getCaptureProcess() != null) {
					engine = dev.getCaptureProcess().getCaptureEngine();
				}

				int nParentOK = 1;
				if (dev.isParentPresent()) {
					if (!dev.isParentCompatible(channel)) {
						nParentOK = 0;
					}
				}
				int nChildOK = 1;
				if (dev.isChildsPresent()) {
					if (!dev.isChildsCompatible(channel)) {
						nChildOK = 0;
					}
				}
				int nStatus = dev.getStatus();

				// Parent and child compatibility is not required for a device that is already
				// capturing; it is required for idle and free devices.
				if (nStatus == 2
					&& dev.getSetting().equals(channel.getSimilarDemodulatorSetting())
					&& m_captureEngine.getName().equals(engine.getName())
					&& m_captureEngine.isCanRecordMultiple()
					&& engine.isCanRecordMultiple())
				{
					if(dev.getCaptureProcess().isSurf()) {
						vectorSurf.add(dev);
					}
					else {
						// send email about capture starting
						if (!(m_item.isLive() || m_item.isScanByApp())) {
							sendEmail("email.captureStart", "DV Scheduler about to capture using a device already in use");
						}
						m_captureProcess = dev.getCaptureProcess();
						// log the name of the device about to be used

						m_item.log("Capture Device : " + m_captureProcess.getCaptureDevice().getName());
						int nCaptureReturn = m_captureProcess.addCapture(m_item, m_captureFile, channel, this);
						// On success the full path templates are resolved again, now with the
						// chosen device so its keywords can be filled in; the pass in
						// startCapture() had no device.
						if (nCaptureReturn == STATUS_OK) {
							//Replace all $KEYVALUE with real values
							m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

							m_start = System.nanoTime();
							m_item.log("Capture added with code : " + getStatus(nCaptureReturn));

							if ( !(m_item.isLive() || m_item.isScanByApp())
								&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
								CaptureDetails cd = new CaptureDetails();
								cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
							}

							m_lastResponseTime = System.nanoTime();
							m_item.setState(ScheduleItem.RUNNING);
							m_item.setRunningStatus(new java.util.Date());
							m_item.log("Capture added and started");
							runStartRecordTask();
							// The task is registered under the item's string form. stopCapture
							// removes it with the same key, and the "Evenly Distributed" path rule
							// counts the entries.
							m_store.m_captureTasks.put(m_item.toString(), this);
							m_item.notifyResponse();
							return nCaptureReturn;
						}
						else {
							// Plain recordings go back to WAITING to be retried, while live
							// streams and EPG scans end in ERROR. Both paths count an error and
							// give the stream port back.
							if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
								//not live-not epg scan
								releaseStreamPort();
								m_item.incrementErrorCount();
								m_item.setStatus("Waiting for retry");
								m_item.log("Error adding capture using (" + m_captureProcess.getCaptureDevice().getName() + ")");
								m_item.setState(ScheduleItem.WAITING);
								m_store.m_nRecordingErrorCount++;
								m_item.notifyResponse();
								return nCaptureReturn;
							}
							else {
								//live or epg scan
								releaseStreamPort();
								m_item.incrementErrorCount();
								m_item.setStatus("Error adding capture");
								m_item.setState(ScheduleItem.ERROR);
								DVScheduler.log("Error adding capture");
								m_store.m_nRecordingErrorCount++;
								m_item.notifyResponse();
								return nCaptureReturn;
							}
						}
					}
				}
				else if (nStatus == 1
					&& nParentOK != 0 && nChildOK != 0
					&& dev.getSetting().equals(channel.getSimilarDemodulatorSetting())
					&& m_captureEngine.getName().equals(engine.getName())
					&& m_captureEngine.isCanRecordMultiple()
					&& engine.isCanRecordMultiple())
				{
					if(dev.isEpgScan()) {
						vectorEpgSameSetting.add(dev);
					}
					else {
						vectorIdleSameSetting.add(dev);
					}
				}
				else if (nStatus == 1
					 && nParentOK != 0 && nChildOK != 0
					 && dev.isHardSettingCompatible(channel)
					 && m_captureEngine.getName().equals(engine.getName())
					 && m_captureEngine.isCanRecordMultiple()
					 && engine.isCanRecordMultiple())
				{
					if(dev.isEpgScan()) {
						vectorEpgDiffSetting.add(dev);
					}
					else {
						vectorIdleDiffSetting.add(dev);
					}
				}
				else if (nStatus == 0
					 && nParentOK != 0 && nChildOK != 0
					 && dev.isNetworkTypeCompatible(channel.getNetworkType()))
				{
					vectorFreeDev.add(dev);
				}
		}

		if(!vectorSurf.isEmpty()) {
			CaptureDevice availableDevice = vectorSurf.firstElement();
			// send email about capture starting
			if (!(m_item.isLive() || m_item.isScanByApp())) {
				sendEmail("email.captureStart", "DV Scheduler about to capture using a device being used for Channel Surfing");
			}
			m_captureProcess = availableDevice.getCaptureProcess();
			// log the name of the device about to be used
			m_item.log("Capture Device (surf) : " + m_captureProcess.getCaptureDevice().getName());
			int nCaptureReturn = m_captureProcess.addCapture(m_item, m_captureFile, channel, this);
			if (nCaptureReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("Capture added in surf with code : " + getStatus(nCaptureReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture added in surf and started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nCaptureReturn;
			}
			else {
				if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
					//not live-not epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error adding capture in surf using (" + m_captureProcess.getCaptureDevice().getName() + ")");
					m_item.setState(ScheduleItem.WAITING);
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nCaptureReturn;
				}
				else {
					//live or epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error adding capture in surf");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error adding capture in surf");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nCaptureReturn;
				}
			}
		}

		// Device running EPG scan with the same setting
		if(!vectorEpgSameSetting.isEmpty()) {
			CaptureDevice availableDevice = vectorEpgSameSetting.firstElement();
			if (!(m_item.isLive() || m_item.isScanByApp())) {
				sendEmail("email.captureStart", "DV Scheduler about to capture using a device already running EPG scan with same setting");
			}
			m_captureProcess = availableDevice.getCaptureProcess();
			// log the name of the device about to be used
			m_item.log("Capture Device (EPG scan same setting) : " + m_captureProcess.getCaptureDevice().getName());
			int nCaptureReturn = m_captureProcess.addCapture(m_item, m_captureFile, channel, this);
			if (nCaptureReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("Capture added in EPG scan with code : " + getStatus(nCaptureReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture added in EPG scan and started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nCaptureReturn;
			}
			else {
				if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
					//not live-not epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error adding capture in EPG scan using (" + m_captureProcess.getCaptureDevice().getName() + ")");
					m_item.setState(ScheduleItem.WAITING);
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nCaptureReturn;
				}
				else {
					//live or epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error adding capture in EPG scan");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error adding capture in EPG scan");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nCaptureReturn;
				}
			}
		}

		if(!vectorIdleSameSetting.isEmpty()) {
			// choose a free device to capture
			CaptureDevice availableDevice = vectorIdleSameSetting.firstElement();
			// send email about capture starting
			if (!(m_item.isLive() || m_item.isScanByApp())) {
				sendEmail("email.captureStart", "DV Scheduler about to capture using an idle device with same setting");
			}
			m_captureProcess = availableDevice.getCaptureProcess();
			// log the name of the device about to be used
			m_item.log("Capture Device (idle) : " + m_captureProcess.getCaptureDevice().getName());
			nReturn = m_captureProcess.changeInitialSetting(m_item, m_captureFile, channel);
			if (nReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("Capture added idle with code : " + getStatus(nReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nReturn;
			}
			else {
				if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
					//not live-not epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error adding capture idle using (" + m_captureProcess.getCaptureDevice().getName() + ")");
					m_item.setState(ScheduleItem.WAITING);
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
				else {
					//live or epg scan
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error adding capture idle");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error adding capture idle");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
			}
		}

		if(!vectorIdleDiffSetting.isEmpty()) {
			// choose a free device to capture
			CaptureDevice availableDevice = vectorIdleDiffSetting.firstElement();
			// send email about capture starting
			if (!(m_item.isLive() || m_item.isScanByApp())) {
				sendEmail("email.captureStart", "DV Scheduler about to capture using an idle device with different setting");
			}
			m_captureProcess = availableDevice.getCaptureProcess();
			// The result of recording the device as used decides below whether a failed EPG scan
			// ends in ERROR or waits for a retry.
			boolean bAddCaptureDeviceUsed = m_item.addCaptureDeviceUsed(m_captureProcess.getCaptureDevice());
			// log the name of the device about to be used
			m_item.log("Capture Device (hard idle) : " + m_captureProcess.getCaptureDevice().getName());
			nReturn = m_captureProcess.changeInitialSetting(m_item, m_captureFile, channel);
			if (nReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("Change setting succeeded with code : " + getStatus(nReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nReturn;
			}
			else {
				if ( m_item.isLive() ) {
					//live
					// capture error
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error changing setting");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error changing setting");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
				else if ( m_item.isScanByApp() ) {
					//epg scan
					releaseStreamPort();
					// An EPG scan stops with ERROR only when addCaptureDeviceUsed returned true;
					// otherwise it waits for a retry. Unlike the other branches, no error count is
					// raised.
					if(bAddCaptureDeviceUsed) {
						// capture error
						m_item.setStatus("Error changing setting");
						m_item.setState(ScheduleItem.ERROR);
						DVScheduler.log("Error changing setting");
					}
					else {
						// waiting for retry
						m_item.setStatus("Waiting for retry");
						m_item.log("Error changing setting using (" + m_captureProcess.getCaptureDevice().getName() + ")");
						m_item.setState(ScheduleItem.WAITING);
					}
					m_item.notifyResponse();
					return nReturn;
				}
				else {
					//not live-not epg scan
					// waiting for retry
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error changing setting using (" + m_captureProcess.getCaptureDevice().getName() + ")");
					m_item.setState(ScheduleItem.WAITING);
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
			}
		}

		// Not in list so choose a free device to capture
		if(!vectorFreeDev.isEmpty()) {
			m_captureProcess = null;

			boolean bFree = false;
			boolean bAddCaptureDeviceUsed = false;
			for(int i=0; i < vectorFreeDev.size(); ++i) {
				CaptureDevice availableDevice = vectorFreeDev.get(i);
				// Free devices this item used before are skipped, and the first unused one is
				// taken. Because of the break, i equals the number of devices skipped when the log
				// line below runs.
				if(m_item.isCaptureDeviceUsed(availableDevice)) {
					continue;
				}

				if(i > 0) {
					m_item.log("First " + i + " available device(s) have failed previously, using next available device (" + availableDevice.getName() + ")");
				}

				bFree = true;
				bAddCaptureDeviceUsed = m_item.addCaptureDeviceUsed(availableDevice);

				// send email about capture starting
				if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
					sendEmail("email.captureStart", "DV Scheduler about to capture using a free device");
					// The pre task runs synchronously before the CaptureProcess is created for the
					// device.
					runPresetTask(true, availableDevice, "Tasks.PreTask");
				}
				else {
					runPresetTask(true, availableDevice, "Tasks.PreLiveTask");
				}

				m_captureProcess = new CaptureProcess(availableDevice, channel);
				break;
			}

			if(!bFree) {
				// This is forced to true, so a failed EPG scan on a randomly chosen device ends in
				// ERROR instead of waiting again.
				bAddCaptureDeviceUsed = true;

				m_item.log("All available device(s) have failed previously, choosing one randomly");
				// randomInt gets the list size, which is at least 1 in this branch.
				int nRandomIndex = m_store.randomInt(vectorFreeDev.size());

				if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
					sendEmail("email.captureStart", "DV Scheduler about to capture, all devices have failed previously");
					runPresetTask(true, vectorFreeDev.get(nRandomIndex), "Tasks.PreTask");
				}
				else {
					runPresetTask(true, vectorFreeDev.get(nRandomIndex), "Tasks.PreLiveTask");
				}

				m_captureProcess = new CaptureProcess(vectorFreeDev.get(nRandomIndex), channel);
			}

			// log the name of the device about to be used
			m_item.log("Capture Device : " + m_captureProcess.getCaptureDevice().getName());
			int nCaptureReturn = m_captureProcess.startDeviceAndCapture(m_item, m_captureFile, channel, m_captureEngine);
			if (nCaptureReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("CaptureProcess started with code : " + getStatus(nCaptureReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nCaptureReturn;
			}
			else {
				if ( m_item.isLive() ) {
					//live
					// capture error
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error starting capture");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error starting capture");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nCaptureReturn;
				}
				else if ( m_item.isScanByApp() ) {
					//epg scan
					releaseStreamPort();
					if(bAddCaptureDeviceUsed) {
						// capture error
						m_item.setStatus("Error starting capture");
						m_item.setState(ScheduleItem.ERROR);
						DVScheduler.log("Error starting capture");
					}
					else {
						// waiting for retry
						m_item.setStatus("Waiting for retry");
						m_item.log("Error starting capture, will try again");
						m_item.setState(ScheduleItem.WAITING);
					}
					m_item.notifyResponse();
					return nCaptureReturn;
				}
				else {
					//not live-not epg scan
					releaseStreamPort();
					// waiting for retry
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error starting capture, will try again");
					m_store.m_nRecordingErrorCount++;
					// Only plain recordings send the error email and run the start-record error
					// task.
					sendEmail("email.captureError", "DV Scheduler error starting capture");
					runPresetTask(true, m_captureProcess.getCaptureDevice(), "Tasks.StartRecordErrorTask");
					m_item.setState(ScheduleItem.WAITING);
					m_item.notifyResponse();
					return nCaptureReturn;
				}
			}
		}

		if(!vectorEpgDiffSetting.isEmpty()) {
			CaptureDevice availableDevice = vectorEpgDiffSetting.firstElement();
			// send email about capture starting
			if (!(m_item.isLive() || m_item.isScanByApp())) {
				sendEmail("email.captureStart", "DV Scheduler about to capture using a device already running EPG scan with different setting");
			}
			m_captureProcess = availableDevice.getCaptureProcess();
			boolean bAddCaptureDeviceUsed = m_item.addCaptureDeviceUsed(m_captureProcess.getCaptureDevice());
			// log the name of the device about to be used
			m_item.log("Capture Device (EPG scan different setting) : " + m_captureProcess.getCaptureDevice().getName());
			nReturn = m_captureProcess.changeInitialSetting(m_item, m_captureFile, channel);
			if (nReturn == STATUS_OK) {
				//Replace all $KEYVALUE with real values
				m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

				m_start = System.nanoTime();
				m_item.log("Change setting succeeded with code : " + getStatus(nReturn));

				if ( !(m_item.isLive() || m_item.isScanByApp())
					&& m_store.getProperty("Capture.details", "same, end").endsWith("beginning")) {
					CaptureDetails cd = new CaptureDetails();
					cd.writeCaptureDetails(this, m_captureProcess.getCaptureDevice());
				}

				m_lastResponseTime = System.nanoTime();
				m_item.setState(ScheduleItem.RUNNING);
				m_item.setRunningStatus(new java.util.Date());
				m_item.log("Capture started");
				runStartRecordTask();
				m_store.m_captureTasks.put(m_item.toString(), this);
				m_item.notifyResponse();
				return nReturn;
			}
			else {
				if ( m_item.isLive() ) {
					//live
					// capture error
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Error changing setting");
					m_item.setState(ScheduleItem.ERROR);
					DVScheduler.log("Error changing setting");
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
				else if ( m_item.isScanByApp() ) {
					//epg scan
					releaseStreamPort();
					if(bAddCaptureDeviceUsed) {
						// capture error
						m_item.setStatus("Error changing setting");
						m_item.setState(ScheduleItem.ERROR);
						DVScheduler.log("Error changing setting");
					}
					else {
						// waiting for retry
						m_item.setStatus("Waiting for retry");
						m_item.log("Error changing setting using (" + m_captureProcess.getCaptureDevice().getName() + ")");
						m_item.setState(ScheduleItem.WAITING);
					}
					m_item.notifyResponse();
					return nReturn;
				}
				else {
					//not live-not epg scan
					// waiting for retry
					releaseStreamPort();
					m_item.incrementErrorCount();
					m_item.setStatus("Waiting for retry");
					m_item.log("Error changing setting using (" + m_captureProcess.getCaptureDevice().getName() + ")");
					m_item.setState(ScheduleItem.WAITING);
					m_store.m_nRecordingErrorCount++;
					m_item.notifyResponse();
					return nReturn;
				}
			}
		}

		// No device available
		if ( m_item.isLive() ) {
			// capture error
			releaseStreamPort();
			// When no device is found no error count is raised; a live stream fails at once.
			m_item.setStatus("No free capture device");
			m_item.setState(ScheduleItem.ERROR);
			DVScheduler.log("No free capture device");
			m_item.notifyResponse();
			return STATUS_NO_DEVICE_AVAILABLE;
		}
		else {
			// waiting for retry
			releaseStreamPort();
			// Other items wait and are tried again.
			m_item.setStatus("Waiting for retry");
			m_item.log("No free capture device, will try again");
			m_item.setState(ScheduleItem.WAITING);
			m_item.notifyResponse();
			return STATUS_NO_DEVICE_AVAILABLE;
		}
	}

	/**
	 * Determines whether the capture is finished or not.
	 * @return <code>true</code> when the capture is finished, <code>false</code> otherwise.
	 */
	public boolean isFinished() {
		// The capture must have started, since m_captureProcess is used without a null check. The
		// checks run in a fixed order: process error, finished, user abort, idle timeout, end
		// time, then PID change. The first that applies decides.
		int nCaptureID = m_item.getId();
		int nStatus = m_captureProcess.getCaptureStatus(nCaptureID);

		//Capture not running
		if (nStatus == STATUS_ERROR) {
			// A live stream is aborted. An EPG scan is aborted only when this device is already
			// recorded as used by the item; otherwise it restarts. A plain recording restarts with
			// an error count, an email and the error task.
			if ( m_item.isLive() ) {
				// Capture Aborted
				m_item.abort();
				m_item.setStatus("Aborting");
				m_item.setState(ScheduleItem.ABORTED);
				m_item.log("Item not running, marked for abortion");
			}
			else if ( m_item.isScanByApp() ) {
				if(m_item.isCaptureDeviceUsed(m_captureProcess.getCaptureDevice())) {
					m_item.abort();
					m_item.setStatus("Aborting");
					m_item.setState(ScheduleItem.ABORTED);
					m_item.log("Item not running, marked for abortion");
				}
				else {
					//Schedule item is restarted
					m_item.incrementErrorCount();
					m_item.setState(ScheduleItem.RESTART);
					m_item.setStatus("Restarting");
					m_item.log("Capture not running, will restart, app exit code: " + m_captureProcess.getExitCode());
				}
			}
			else {
				//Schedule item is restarted
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.RESTART);
				m_item.setStatus("Restarting");
				m_item.log("Capture not running, will restart, app exit code: " + m_captureProcess.getExitCode());
				// Capture error
				m_store.m_nRecordingErrorCount++;
				sendEmail("email.captureError", "DV Scheduler error during capture");
				// Post recording error task
				runPresetTask(true, m_captureProcess.getCaptureDevice(), "Tasks.RecordErrorTask");
			}
			return true;
		}

		// capture is finished.
		else if (nStatus == STATUS_FINISHED) {
			if(m_item.isScanByApp()) {
				String signalStatistic = getSignalStatistic();
				if(signalStatistic != null) {
					m_item.setSignalStatistic(signalStatistic);
				}

				String frequencyStatistic = getFrequencyStatistic();
				if(frequencyStatistic != null) {
					m_item.setFrequencyStatistic(frequencyStatistic);
				}
			}
			return true;
		}

		// Capture aborted by the user
		else if (m_item.isAborted()) {
			m_item.log("Action Aborted By User");

			String frequencyStatistic = getFrequencyStatistic();
			if(frequencyStatistic != null) {
				m_item.setFrequencyStatistic(frequencyStatistic);
			}
			return true;
		}

		//Idle timeout
		if ( m_item.isLive()
			&& m_idleTimeout > 0 && System.nanoTime() - m_lastResponseTime > m_idleTimeout) {
			// Only live streams time out. Both values come from System.nanoTime. For example,
			// "Idle Timeout->30" gives 30,000,000,000 ns, so 30 s without setLastTime ends the
			// stream.
			return true;
		}

		Date currentTime = new Date();

		// Schedule item is finished because time runs out.
		// Live streams and EPG scans are extended instead.
		if (currentTime.after(m_item.getStop()) ) {
			if ( m_item.isLive() || m_item.isScanByApp()) {
				try {
					// Live streams and EPG scans never end by the clock. The duration becomes the
					// elapsed minutes plus 5, so 90 minutes since start gives 95. If setting it
					// throws, the item finishes normally below.
					m_item.setDuration((int)((currentTime.getTime() - m_item.getStart().getTime()) / (1000 * 60)) + 5);
					return false;
				}
				catch (Exception e) {
				}
			}

			// Capture success
			m_item.log("Action Finished");

			String frequencyStatistic = getFrequencyStatistic();
			if(frequencyStatistic != null) {
				m_item.setFrequencyStatistic(frequencyStatistic);
			}

			return true;
		}

		// check if there is a new pid since this was checked last
		if (m_captureProcess.isPidChanged(nCaptureID)) {
			// Plain recordings restart after a PID change; live streams and EPG scans are aborted.
			if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.RESTART);
				m_item.setStatus("Restarting");
				m_item.log("Change in PIDs detected, restarting");
				runPresetTask(true, m_captureProcess.getCaptureDevice(), "Tasks.PidChangeTask");
			}
			else {
				// capture error
				m_item.abort();
				m_item.setStatus("Aborting");
				m_item.setState(ScheduleItem.ABORTED);
				m_item.log("Change in PIDs detected, aborting");
			}
			return true;
		}

		// Save the current time to current because schedule item has not
		// finished - it is still running.
		m_item.setRunningStatus(currentTime);

		return false;
	}

	/**
	 * Stops the capture of a schedule item.
	 */
	public void stopCapture() {
		// Stop the capture when the capture process is still running
		if (m_captureProcess.isProcessRunning()) {
			int nResult = m_captureProcess.stopCapture(m_item, m_captureFile, m_item.getRunningChannel(), this);

			Integer exitCode = m_captureProcess.getExitCode();
			m_item.log("Capture Stopped(" + nResult + ") with exit code:" + exitCode);
		}
		else {
			Integer exitCode = m_captureProcess.getExitCode();
			m_item.log("Capture already not running, it exited with:" + exitCode);
		}

		// m_start and m_stop are System.nanoTime values; getCaptureTime turns their difference
		// into milliseconds.
		m_stop = System.nanoTime();

		releaseStreamPort();

		// The device is kept before the process reference is cleared, for the capture details and
		// the post task below. After this, methods that go through m_captureProcess, such as
		// getCardID, getSignalStatistic or changeChannel, must not be called.
		CaptureDevice captureDevice = m_captureProcess.getCaptureDevice();
		m_captureProcess = null;

		NumberFormat formatter = NumberFormat.getInstance();

		// A restarted item goes back to WAITING and stays in the schedule list. It returns before
		// the rolling step, so no next instance is created and no post task runs.
		if (m_item.getState() == ScheduleItem.RESTART) {
			// Capture restarted
			m_item.setState(ScheduleItem.WAITING);
			m_item.setStatus("Waiting");
			m_item.log("Schedule Item Restarted and Set to WAITING");

			boolean noCapture = true;
			for(int i=0; i < m_captureFile.getFilenameCount(); ++i) {
				String fileName = m_captureFile.getFullPath(i);
				if (fileName != null && !fileName.isEmpty()) {
					File captureFile = new File(fileName);
					if(captureFile.length() > 0) {
						noCapture = false;
					}
					// write the capture file information
					if (captureFile.exists()) {
						m_item.log("Capture : " + captureFile.getName()
							+ " (" + formatter.format(captureFile.length() / 1024) + " KB)");
					} else {
						m_item.log("Capture : " + captureFile.getName() + " (doesn't exist)");
					}
					// write the directory information
					String dirName = captureFile.getParent();
					if (dirName != null && !dirName.isEmpty()) {
						// File.getFreeSpace gives 0 for a file that does not exist, so the larger
						// value falls back to the directory's. Sizes are shown in whole KB by
						// integer division.
						long size = getMax(captureFile.getFreeSpace(), (new File(dirName)).getFreeSpace());
						m_item.log("Free Space on \"" + dirName + "\" : (" + formatter.format(size / 1024) + " KB)");
					}
				}
			}

			// Write capture details when neither live nor epg scan.
			if (!(m_item.isLive() || m_item.isScanByApp()) && !noCapture
				&& m_store.getProperty("Capture.details", "same, end").endsWith("end")) {
				// write capture details about the card
				CaptureDetails cd = new CaptureDetails();
				cd.writeCaptureDetails(this, captureDevice);
			}

			// delete empty capture files
			deleteCapture(0);

			// add file to delete list when option is set
			if ( m_item.isAutoDeletable() ) {
				// keepFor is in days and is turned into minutes; 7 days gives 7 * 24 * 60 = 10080.
				addAutoDelete(m_item.getKeepFor() * 24 * 60);
			}

			m_store.m_captureTasks.remove(m_item.toString());
			m_item.notifyResponse();

			// update the schedule list
			m_store.saveSchedules(m_item, null);
			return;
		}

		// a capture is aborted and its files are to be deleted.
		boolean bDeleteCapture = (m_item.getState() == ScheduleItem.ABORTED_DELETEFILES ? true : false);

		// update the current schedule item states
		try {
			// check if the schedule item is rolling, if it is roll the
			// schedule item over to the next day or week.
			Calendar nextInstanceCalendar = Calendar.getInstance();

			// For rolling types the next instance is created and added before this one is marked
			// FINISHED.
			if ( m_item.getType() == ScheduleItem.DAILY
				|| m_item.getType() == ScheduleItem.WEEKLY
				|| m_item.getType() == ScheduleItem.WEEKDAY
				|| m_item.getType() == ScheduleItem.MONTHLY
				|| m_item.getType() == ScheduleItem.EPG_SCAN) {
				// make another schedule item from the current schedule item
				ScheduleItem anotherInstance = m_item.createNextInstance(nextInstanceCalendar);

				// add the new schedule to the list
				m_store.addScheduleItem(anotherInstance);
			}

			// set the stop time to the calendar time when it lies within the schedule
			if (nextInstanceCalendar.getTimeInMillis() > m_item.getStart().getTime()
				&& nextInstanceCalendar.getTimeInMillis() < m_item.getStop().getTime() ) {
				// For items that do not roll, the calendar stays at the current time. An item
				// stopped before its scheduled end therefore gets its stop time moved back to now.
				m_item.setStop(nextInstanceCalendar.getTimeInMillis());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The schedule item has finished capturing.
		m_item.setState(ScheduleItem.FINISHED);
		m_item.setStatus("Finished");

		boolean noCapture = true;
		for(int i=0; i < m_captureFile.getFilenameCount(); ++i) {
			String fileName = m_captureFile.getFullPath(i);
			if (fileName != null && !fileName.isEmpty()) {
				File captureFile = new File(fileName);
				if(captureFile.length() > 0) {
					noCapture = false;
				}
				// write the capture file information
				if (captureFile.exists()) {
					m_item.log("Capture : " + captureFile.getName()
						+ " (" + formatter.format(captureFile.length() / 1024)
						+ " KB)");
				} else {
					m_item.log("Capture : " + captureFile.getName() + " (doesn't exist)");
				}
				// write the directory information
				String dirName = captureFile.getParent();
				if (dirName != null && !dirName.isEmpty()) {
					long size = getMax(captureFile.getFreeSpace(), (new File(dirName)).getFreeSpace());
					m_item.log("Free Space on \"" + dirName + "\" : (" + formatter.format(size / 1024) + " KB)");
				}
			}
		}

		// Write capture details when neither live nor epg scan.
		if (!bDeleteCapture && !(m_item.isLive() || m_item.isScanByApp()) && !noCapture
			&& m_store.getProperty("Capture.details", "same, end").endsWith("end")) {
			// write capture details about the card
			CaptureDetails cd = new CaptureDetails();
			cd.writeCaptureDetails(this, captureDevice);
		}

		// the capture files are to be deleted
		if (bDeleteCapture) {
			// -2 deletes every file through the data store whatever its size. If any deletion
			// fails, the remaining files go on the auto-delete list.
			if (!deleteCapture(-2)) {
				m_item.log("Capture Finished, Recording files have been put in Auto-Deletable File List and will be deleted");
				// add file to delete list if not yet in the list
				addAutoDelete(-1);
			}
			m_store.m_captureTasks.remove(m_item.toString());
			m_item.notifyResponse();

			// refresh the schedule list
			m_store.saveSchedules(m_item, null);
			return;
		}

		// live stream doesn't use this
		if ( !(m_item.isLive() || m_item.isScanByApp()) ) {
			// delete empty capture files
			deleteCapture(0);

			// add file to delete list when option is set
			if ( m_item.isAutoDeletable() ) {
				addAutoDelete(m_item.getKeepFor() * 24 * 60);
			}

			sendEmail("email.captureFinished", "DV Scheduler finished capture");

			// run the post task
			Task postTask = m_store.getTaskList().get(m_item.getPostTask());
			// The post task is looked up by name; an item without a matching task skips it. It
			// runs without waiting.
			if (postTask != null) {
				runTask(postTask, false, captureDevice, m_captureFile);
			}

			m_item.log("Capture Finished");
			m_store.m_captureTasks.remove(m_item.toString());
			m_item.notifyResponse();

			// refresh the schedule list
			m_store.saveSchedules(m_item, null);
			return;
		}

		// Only live streams and EPG scans reach this point. A keepFor above 0 wins. Otherwise
		// timeshift.keepforMinutes decides: 0 deletes the files now and lists any leftovers for
		// auto-delete. A positive value lists the files to be deleted after that many minutes, and
		// a negative value leaves them alone. An unparsable value counts as 0.
		if ( m_item.getKeepFor() > 0 ) {
			// for schedule item's keepfor > zero (0)
			// add file to delete list if not yet in the list
			addAutoDelete(m_item.getKeepFor() * 24 * 60);
		}
		else {
			int keepforminutes = 0;

			// get live stream keep files minutes property
			try {
				keepforminutes = Integer.parseInt(m_store.getProperty("timeshift.keepforMinutes", "0"));
			} catch (Exception e) {
			}

			if (keepforminutes == 0 && !deleteCapture(-1)) {
				// add file to delete list if not yet in the list
				addAutoDelete(-1);
			}
			else if (keepforminutes > 0) {
				// add file to delete list if not yet in the list
				addAutoDelete(keepforminutes);
			}
		}

		// remove the schedule item from the list.
		m_store.removeScheduleItem(m_item.toString());

		// update the schedule list
		m_store.saveSchedules(m_item, null);
		// Unlike recordings, live streams and EPG scans are also removed from the schedule list.
		m_store.m_captureTasks.remove(m_item.toString());
		m_item.notifyResponse();
	}

	private boolean runPresetTask(boolean bSynchronous, CaptureDevice device, String propertyNameToRun) {
		// An unset property or unknown task name returns false without running anything.
		String actionTaskName = m_store.getProperty(propertyNameToRun, "");
		Task actionTask = m_store.getTaskList().get(actionTaskName);

		if (actionTask == null) {
			return false;
		}

		return runTask(actionTask, bSynchronous, device, m_captureFile);
	}

	private void runStartRecordTask() {
		// Runs without waiting. addAutoDelete registers only files that already exist; stopCapture
		// registers them again at the end.
		CaptureDevice captureDevice = m_captureProcess.getCaptureDevice();
		runPresetTask(false, captureDevice, "Tasks.StartRecordTask");

		if ( m_item.isAutoDeletable() ) {
			addAutoDelete(m_item.getKeepFor() * 24 * 60);
		}
	}

	private boolean runTask(Task task, boolean bSynchronous, CaptureDevice device, CaptureFile captureFile) {
		String strName = "";
		if(captureFile != null) {
			strName = captureFile.getName();
		}
		m_item.log("Running task (" + task.getName() + ") on file (" + strName + ")");
		String strTask = task.getCommand();
		if (strTask == null) {
			return false;
		}

		//Replace $KEYVALUE, like $host, $schedulename, $formatdatetime(yyyy)
		strTask = captureFile.replaceKeywords(m_captureEngine.replaceKeywords(strTask));
		strTask = device.replaceKeywords(m_store.replaceKeywords(strTask));
		strTask = m_item.replaceKeywords(strTask);
		Channel channel = m_item.getRunningChannel();
		if (channel != null) {
			strTask = channel.replaceKeywords(strTask);
		}

		Logger logger = new Logger(null, 0, m_item);
		device.setStarting(bSynchronous);
		boolean bResult = m_store.runTask(task, strTask, bSynchronous ? 20 : 0, bSynchronous, logger);
		device.setStarting(false);
		return bResult;
	}

	/**
	 * Checks if the given directory exist.
	 * @param strDirectory The directory to check if it exists or not.
	 * @return <code>true</code> if the directory exists and <code>false</code>, otherwise.
	 */
	private boolean dirExists(String strDirectory) {
		File directory = new File(strDirectory);
		if (directory.exists() && directory.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns everything after the first "->"; callers only pass lines whose prefix contains it.
	 * Without "->", indexOf gives -1 and only the first character is dropped.
	 */
	private String getValue(String line) {
		int nDiv = line.indexOf("->");
		return line.substring(nDiv + 2);
	}

	/**
	 * Gets the next available file name.
	 * @return CaptureFile or <code>null</code> on error.
	 */
	private CaptureFile getFullFileName() {
		// Reads the capture type file line by line and builds the CaptureFile: engine, commands,
		// file name templates and target directory. It also fills m_createFile*, m_redirect* and
		// m_stopRecordingCommand. On failure it sets the item's state and status and returns null.
		String captureCommandFile = m_item.getCaptureCommandFile();
		String strCommand = "";
		Vector<String> vectorFileName = new Vector<String>();

		int nFilenameEncoding = Formatter.TYPE_UNFORMATTED;

		String strChangeChannelCommand = "";
		String strChangeSettingCommand = "";
		String clientGetAddressTemplate = "";
		int clientGetAddressDelay = 0, clientGetAddressWhenFilesExist = 0;
		boolean bSeekable = false;

		// path of the capture type file
		String pathofCaptureType = m_store.getProperty("Capture.engine.path",
				"util")
				+ File.separator + captureCommandFile;
		File capFile = new File(pathofCaptureType);
		// check if the file exists
		if (capFile.exists() && capFile.isFile()) {

			// Files over 4096 bytes are refused before reading.
			if(capFile.length() > 4096) {
				// Capture error
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.ERROR);
				m_item.setStatus("Error capture type");
				m_item.log("Capture type file (" + captureCommandFile + ") > 4096 bytes - too big, check for error");
				m_store.m_nRecordingErrorCount++;
				return null;
			}

			// These are reset so a capture type without these lines does not keep values from an
			// earlier read, and the lines built with += are not doubled by a second read.
			m_idleTimeout = 0;
			m_keepAliveTime = 0;
			m_createFileContent = "";
			m_redirect = "";
			m_stopRecordingCommand = "";

			// read in the content of the file
			String engineName;
			BufferedReader input = null;
			try {
				input = new BufferedReader(new FileReader(pathofCaptureType));
				String content = null;
				while ((content = input.readLine()) != null) {
					String line = content.trim();
					// The numbers passed to substring are the lengths of the prefixes; "Capture
					// Engine->" is 16 characters, so a prefix and its number must change together.
					// Lines are trimmed first, so leading spaces do not matter.
					if(line.startsWith("Capture Engine->")) {
						engineName = line.substring(16).trim();
						if(!m_captureEngine.setEngine(engineName, m_store.getProperty("Capture.engine.path", "util") + File.separator + engineName + ".ce")) {
							input.close();
							// Capture error
							m_item.incrementErrorCount();
							m_item.setState(ScheduleItem.ERROR);
							m_item.setStatus("Error capture type");
							m_item.log("Error reading capture engine file " + engineName + ".ce");
							m_store.m_nRecordingErrorCount++;
							return null;
						}
					}
					else if (line.startsWith("Capture Type->")) {
						// check for capture types
						if (getValue(line).trim().equals("EPGScan")) {
							m_item.setScanByUser();
							m_item.setScanEpg();
							m_item.setCapturePath(DataStore.m_saveFolder + "xmltvInternal" + File.separator + "EPG Scan " + m_item.getRunningChannel().getSimilarDemodulatorSettingForFilename() + " " + m_store.randomLong() + ".xml");
						}
					}
					else if(line.startsWith("Filename Encoding->")) {
						nFilenameEncoding = Formatter.getEncoding(line.substring(19).trim(), Formatter.TYPE_ASCII);
					}
					else if (line.startsWith("Filename->")) {
						vectorFileName.add(line.substring(10).trim());
					}
					else if(line.startsWith("||")) {
						// A line starting with "||" adds another file name template, so one
						// capture can write several files.
						vectorFileName.add(line.substring(2).trim());
					}
					else if (line.startsWith("Client Get Address->")) {
						clientGetAddressTemplate = line.substring(20).trim();
					}
					else if (line.startsWith("Client Get Address Delay->")) {
						try {
							clientGetAddressDelay = Integer.parseInt(getValue(line));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					else if (line.startsWith("Client Get Address When Files Exist->")) {
						try {
							clientGetAddressWhenFilesExist = Integer.parseInt(getValue(line));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					else if (line.startsWith("Is Seekable->")) {
						bSeekable = line.substring(13).trim().equals("1");
					}
					else if(line.startsWith("Idle Timeout->")) {
						// Seconds are turned into nanoseconds to compare with System.nanoTime; 30
						// gives 30,000,000,000. Unlike the integer settings, a bad number here is
						// not caught locally and fails the whole capture type. Values above about
						// 9.2 billion seconds overflow long.
						m_idleTimeout = Long.parseLong(getValue(line))*1000*1000*1000;
					}
					else if(line.startsWith("Keep Alive Time->")) {
						m_keepAliveTime = Long.parseLong(getValue(line))*1000*1000*1000;
					}

					// check for local
					else if (line.startsWith("Local Change Channel Command->")) {
						// The Local and Remote variants depend on whether the item's client is
						// local; a line for the other kind of client is skipped. Each matching
						// line is appended with a newline, so several lines build a multi-line
						// command. The first matching startsWith wins, so the order of these tests
						// matters.
						if (HttpResponseServlet.isLocal(m_item.getClientName())) {
							strChangeChannelCommand += line.substring(30).trim() + "\n";
						}
					}
					// check for remote
					else if (line.startsWith("Remote Change Channel Command->")) {
						if (!HttpResponseServlet.isLocal(m_item.getClientName())) {
							strChangeChannelCommand += line.substring(31).trim() + "\n";
						}
					}
					// default change channel
					else if (line.startsWith("Change Channel Command->")) {
						strChangeChannelCommand += line.substring(24).trim() + "\n";
					}

					// check for local change setting
					else if (line.startsWith("Local Change Setting Command->")) {
						if (HttpResponseServlet.isLocal(m_item.getClientName())) {
							strChangeSettingCommand += line.substring(30).trim() + "\n";
						}
					}
					// check for remote change setting
					else if (line.startsWith("Remote Change Setting Command->")) {
						if (!HttpResponseServlet.isLocal(m_item.getClientName())) {
							strChangeSettingCommand += line.substring(31).trim() + "\n";
						}
					}
					// default change setting
					else if (line.startsWith("Change Setting Command->")) {
						strChangeSettingCommand += line.substring(24).trim() + "\n";
					}

					// check for local
					else if (line.startsWith("Local Command->")) {
						if (HttpResponseServlet.isLocal(m_item.getClientName())) {
							strCommand += line.substring(15).trim() + "\n";
						}
					}
					// check for remote
					else if (line.startsWith("Remote Command->")) {
						if (!HttpResponseServlet.isLocal(m_item.getClientName())) {
							strCommand += line.substring(16).trim() + "\n";
						}
					}

					else if (line.startsWith("Create File Name->")) {
						m_createFileName = getValue(line).trim();
					}
					else if (line.startsWith("Create File Type->")) {
						m_createFileType = getValue(line).trim();
					}
					else if (line.startsWith("Create File Content->")) {
						// Content lines are joined with CRLF, while redirect and stop commands use
						// LF.
						m_createFileContent += getValue(line) + "\r\n";
					}

					else if (line.startsWith("Redirect->")) {
						m_redirect += getValue(line) + "\n";
					}
					else if (line.startsWith("Redirect Delay->")) {
						try {
							m_redirectDelay = Integer.parseInt(getValue(line));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					else if (line.startsWith("Redirect When Files Exist->")) {
						try {
							m_redirectWhenFilesExist = Integer.parseInt(getValue(line));
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}

					else if (line.startsWith("Stop Recording Command->")) {
						m_stopRecordingCommand += getValue(line) + "\n";
					}
					else if (!line.startsWith("//") && !line.isEmpty()) {
						// Any other non-empty line that is not a // comment becomes part of the
						// capture command.
						strCommand += line + "\n";
					}
				}
				input.close();

				// && binds tighter than ||, so this is four mismatch tests: the create-file name,
				// type and content must be all set or all empty.
				if(!m_createFileName.isEmpty() && m_createFileType.isEmpty() || m_createFileName.isEmpty() && !m_createFileType.isEmpty()
					|| !m_createFileName.isEmpty() && m_createFileContent.isEmpty() || m_createFileName.isEmpty() && !m_createFileContent.isEmpty()) {
					// Capture error
					m_item.incrementErrorCount();
					m_item.setState(ScheduleItem.ERROR);
					m_item.setStatus("Error capture type");
					m_item.log("Error reading capture type file (" + captureCommandFile + "): One or more of CreateFileName, CreateFileType, CreateFileContent missing.");
					m_store.m_nRecordingErrorCount++;
					return null;
				}
			} catch (Exception e1) {
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e2) {
				}
				// Capture error
				m_item.incrementErrorCount();
				m_item.setState(ScheduleItem.ERROR);
				m_item.setStatus("Error capture type");
				m_item.log("Error reading capture type file (" + captureCommandFile + ")");
				m_store.m_nRecordingErrorCount++;
				e1.printStackTrace();
				return null;
			}
		}
		else {
			// Capture error
			m_item.incrementErrorCount();
			m_item.setState(ScheduleItem.ERROR);
			m_item.setStatus("Error capture type");
			m_item.log("Capture type file (" + captureCommandFile + ") doesn't exist");
			m_store.m_nRecordingErrorCount++;
			return null;
		}

		String strDir = null;
		String originalDirectory = null;

		// Check for space
		if(vectorFileName.isEmpty()) {
			strDir = "";
			originalDirectory = "";
		}
		else {
			// Capture.minFreeSpace is in MB; the default 20000 gives 20000 * 1024 * 1024 =
			// 20,971,520,000 bytes. A bad value keeps 1 byte, and anything below 1 is raised to 1.
			long minimumFreeSpace = 1;
			try {
				minimumFreeSpace = Long.parseLong(m_store.getProperty("Capture.minFreeSpace", "20000"))*1024*1024;
			}
			catch(Exception e) {
			}
			if(minimumFreeSpace < 1) {
				minimumFreeSpace = 1;
			}

			// nSelected is 0 when the item has no usable chosen path, and 1 when the chosen path
			// exists but is below the minimum. It is 2 when the chosen path has enough space and
			// is used as is.
			int nSelected = 0;
			String strSelectedWarn = "";
			String originalSelectedWarn = "";
			long warnFreeSpace = 0;
			long pathFreeSpace = -1;

			String pathSelectionRule = null;

			// A capture path chosen for the item is evaluated first, unless it is "*"
			String[] captureFolders = DVScheduler.getArray(m_store.getProperty("Capture.path", "capture"));
			String strActualCapturePath = m_item.getCapturePathActual();
			// "*" and null mean no chosen path. A chosen path must also appear in Capture.path,
			// otherwise it is ignored.
			if (strActualCapturePath != null && !strActualCapturePath.equals("*")) {
				boolean isExisting = false;
				for (int i = 0; i < captureFolders.length; ++i) {
					if (captureFolders[i].equals(strActualCapturePath)) {
						isExisting = true;
						break;
					}
				}
				if (!isExisting) {
					m_item.log("Selected capture path not found in list of capture paths; using default path selection rule");
				}
				else {
					if (strActualCapturePath.isEmpty()) {
						strActualCapturePath = ".";
					}
					File file = new File(strActualCapturePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					if (!file.exists()) {
						m_item.log("Capture directory (" + file.getAbsolutePath() + ") cannot be created");
					}
					else {
						if (file.getFreeSpace() >= minimumFreeSpace) {
							strDir = file.getAbsolutePath();
							originalDirectory = strActualCapturePath;
							nSelected = 2;
						}
						else {
							warnFreeSpace = file.getFreeSpace();
							strSelectedWarn = file.getAbsolutePath();
							originalSelectedWarn = strActualCapturePath;
							nSelected = 1;
						}
					}
				}
			}

			if (nSelected < 2) {
				Vector<String> capturePaths = new Vector<String>();
				Vector<String> originalPaths = new Vector<String>();

				for (int i = 0; i < captureFolders.length; i++) {
					if (captureFolders[i].isEmpty()) {
						// An empty entry means the working directory; the local array is changed,
						// so originalPaths records ".".
						captureFolders[i] = ".";
					}

					File file = new File(captureFolders[i]);

					if (!file.exists()) {
						file.mkdirs();
					}
					if (!file.exists()) {
						m_item.log("Capture directory (" + file.getAbsolutePath() + ") cannot be created");
						continue;
					}

					String absolutePath = file.getAbsolutePath();

					long freeSpace = file.getFreeSpace();

					if (freeSpace >= minimumFreeSpace) {
						capturePaths.add(absolutePath);
						originalPaths.add(captureFolders[i]);
					}

					// Default selection: the path with the most free space
					if (freeSpace > pathFreeSpace) {
						// strDir tracks the folder with the most free space even when that is
						// below the minimum, so a folder is picked whenever at least one exists or
						// can be created.
						pathFreeSpace = freeSpace;
						strDir = absolutePath;
						originalDirectory = captureFolders[i];
					}
				}

				// Keep the selected path when it has about as much free space as the best path
				if (nSelected == 1 && (strDir == null || (warnFreeSpace > pathFreeSpace - 1000000L && warnFreeSpace > 0))) {
					// Example: the best folder has 5,000,000,000 bytes free and the chosen one
					// 4,999,500,000. The gap is under 1,000,000 bytes, so the chosen path is kept.
					strDir = strSelectedWarn;
					originalDirectory = originalSelectedWarn;
				}
				else {
					// This is null only when no configured folder exists or could be created.
					if (strDir == null) {
						// No free space
						m_item.incrementErrorCount();
						m_item.setState(ScheduleItem.WAITING);
						m_item.setStatus("No free space");
						m_item.log("No free space, will retry");
						m_store.m_nRecordingErrorCount++;
						return null;
					}

					if (nSelected == 1) {
						m_item.log("Selected capture path has less than minimum free space; using default path selection rule");
					}

					// With one or no folder above the minimum, the folder with the most space
					// stays selected. "Max Space" and unknown rule values also keep it.
					if (capturePaths.size() > 1) {
						// User selection or use default: Max Space
						pathSelectionRule = m_store.getProperty("Capture.pathSelection", "Max Space");
						if (pathSelectionRule.equals("Sequential")) {
							strDir = capturePaths.firstElement();
							originalDirectory = originalPaths.firstElement();
						}
						else if (pathSelectionRule.equals("Random")) {
							int randomIndex = m_store.randomInt(capturePaths.size());
							strDir = capturePaths.get(randomIndex);
							originalDirectory = originalPaths.get(randomIndex);
						}
						else if (pathSelectionRule.equals("Evenly Distributed")) {
							int[] itemsCountInUse = new int[capturePaths.size()];
							for (int i = 0; i < itemsCountInUse.length; i++) {
								itemsCountInUse[i] = 0;
							}
							Iterator<String> iter = m_store.m_captureTasks.keySet().iterator();
							while (iter.hasNext()) {
								String strId = iter.next();
								CaptureTask action = m_store.m_captureTasks.get(strId);
								if (action != this && action.getCaptureFile() != null) {
									// Other tasks are counted by the unformatted directory of
									// their capture file, looked up among the absolute paths. Ties
									// go to the lowest index.
									int nIndex = capturePaths.indexOf(action.getCaptureFile().getUnformattedDirectory());
									if (nIndex > -1) {
										itemsCountInUse[nIndex]++;
									}
								}
							}
							int nBest = -1;
							int nBestCount = Integer.MAX_VALUE;
							for (int i = 0; i < itemsCountInUse.length; i++) {
								if (itemsCountInUse[i] < nBestCount) {
									nBest = i;
									nBestCount = itemsCountInUse[i];
								}
							}
							strDir = capturePaths.get(nBest);
							originalDirectory = originalPaths.get(nBest);
						}
					}
				}
			}
		}

		// Only the capture command is searched for $streamport. Setting 0 asks startCapture to
		// allocate a port.
		if(strCommand.contains("$streamport")) {
			// Command uses a stream port, so one has to be allocated
			m_streamPort = 0;
		}

		CaptureFile captureFile = m_item.getFileName();
		captureFile.setEncoding(nFilenameEncoding);
		captureFile.setDirectory(strDir);
		captureFile.setOriginalDirectory(originalDirectory);
		captureFile.setOriginalName(captureFile.getUnformattedName());

		// Check if the capture filename already exist and if yes, append a number to it.
		String strNewName = getUniqueName(captureFile.getName(), captureFile.getDirectory());
		if(strNewName == null) {
			return null;
		}
		captureFile.setName(strNewName);

		captureFile.setCommandTemplate(strCommand);

		captureFile.setFullPathTemplates(vectorFileName);

		// Set the command templates
		captureFile.setChangeChannelTemplate(strChangeChannelCommand);
		captureFile.setChangeSettingTemplate(strChangeSettingCommand);

		captureFile.setClientGetAddressTemplate(clientGetAddressTemplate);
		captureFile.setClientGetAddressDelay(clientGetAddressDelay);
		captureFile.setClientGetAddressWhenFilesExist(clientGetAddressWhenFilesExist);

		captureFile.setSeekable(bSeekable);

		return captureFile;
	}

	/**
	 * Returns strFilenameIn unchanged when the name is free, otherwise with "-n" appended starting
	 * at 2. "Show" clashing once becomes "Show-2", and twice "Show-3". A null or empty directory
	 * skips the check. A missing directory is created, and null is returned when that fails.
	 */
	private String getUniqueName(String strFilenameIn, String strDirectory) {
		if(strDirectory == null || strDirectory.isEmpty()) {
			return strFilenameIn;
		}

		// Check if the capture filename already exist
		// then append number to filename (e.g. Filename-2.ts)
		int fileNo = 1;

		File captureFile = new File(strDirectory + File.separator + strFilenameIn);
		String strFilename = captureFile.getName();
		String[] files = captureFile.getParentFile().list(new FilenameExistFilter(strFilename));

		// File.list returns null for a directory that does not exist, which ends the search with
		// the original name.
		while (files != null && files.length > 0) {
			String strNextName = strFilename + "-" + ++fileNo;
			files = captureFile.getParentFile().list(new FilenameExistFilter(strNextName));
		}

		File dir = captureFile.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (!dir.exists()) {
			m_item.incrementErrorCount();
			m_item.setState(ScheduleItem.WAITING);
			m_item.setStatus("Error filename directory");
			m_item.log("Filename directory (" + dir.getAbsolutePath() + ") cannot be created, will retry");
			m_store.m_nRecordingErrorCount++;
			return null;
		}

		if(fileNo == 1) {
			return strFilenameIn;
		}
		return strFilenameIn + "-" + fileNo;
	}

	/**
	 * Deletes capture files depending on the given file size.
	 * @param nSizeToDelete <code>-1</code> deletes the files directly no matter what their size is, <code>-2</code> deletes them through the data store no matter what their size is, otherwise files up to this size are deleted through the data store.
	 * @return <code>true</code> when every deletion succeeded and <code>false</code> otherwise.
	 */
	private boolean deleteCapture(long nSizeToDelete) {
		// This stays true when there is nothing to delete.
		boolean bAllDeleted = true;
		for(int i=0; i < m_captureFile.getFilenameCount(); ++i) {
			File captureFile = new File(m_captureFile.getFullPath(i));
			if (captureFile.exists()) {
				if (nSizeToDelete == -1) {
					if (!captureFile.delete()) {
						bAllDeleted = false;
					}
				} else {
					//-2 delete all no matter what the length
					if (captureFile.length() > nSizeToDelete && nSizeToDelete != -2) {
						continue;
					}
					if(!m_store.deleteFile(captureFile)) {
						bAllDeleted = false;
						m_item.log("Cannot delete capture file : " + captureFile.getName());
					}
					else {
						m_item.log("Deleted capture file : " + captureFile.getName());
					}
				}
			}
		}
		return bAllDeleted;
	}

	/**
	 * Returns the capture file whose information is set from the file read from the command file, if any set.
	 * @return the capture file whose information is set from the file read from the command file
	 */
	public CaptureFile getCaptureFile() {
		return m_captureFile;
	}

	/**
	 * Returns the number of the capture device.
	 * @return The number of the capture device.
	 */
	public int getCardID() {
		return m_captureProcess.getCaptureDevice().getNumber();
	}

	/**
	 * Returns the name of the capture device.
	 * @return The name of the capture device.
	 */
	public String getCardName() {
		return m_captureProcess.getCaptureDevice().getName();
	}

	/**
	 * Runs before a channel, setting or device change and picks a fresh name from the original
	 * one, so the next part does not overwrite earlier files. For live streams it first applies
	 * the same keep rules as stopCapture. When keepforminutes is 0 and every file was deleted, the
	 * name is left as it is.
	 */
	private int setName() {
		if(m_item.isLive()) {
			if (m_item.getKeepFor() > 0) {
				// for schedule item's keepfor > zero (0)
				// add file to delete list if not yet in the list
				addAutoDelete(m_item.getKeepFor() * 24 * 60);

				String strNewName = getUniqueName(m_captureFile.getOriginalName(), m_captureFile.getDirectory());
				if(strNewName == null) {
					return STATUS_ERROR;
				}
				m_captureFile.setName(strNewName);
			}
			else {
				int keepforminutes = 0;
				try {
					keepforminutes = Integer.parseInt(m_store.getProperty("timeshift.keepforMinutes", "0"));
				}
				catch(Exception e) {
				}

				if(keepforminutes == 0 && !deleteCapture(-1)) {
					// add file to delete list if not yet in the list
					addAutoDelete(-1);

					String strNewName = getUniqueName(m_captureFile.getOriginalName(), m_captureFile.getDirectory());
					if(strNewName == null) {
						return STATUS_ERROR;
					}
					m_captureFile.setName(strNewName);
				}
				// add file to delete list if not yet in the list
				else if(keepforminutes > 0) {
					addAutoDelete(keepforminutes);

					String strNewName = getUniqueName(m_captureFile.getOriginalName(), m_captureFile.getDirectory());
					if(strNewName == null) {
						return STATUS_ERROR;
					}
					m_captureFile.setName(strNewName);
				}
				else if(keepforminutes < 0) {
					String strNewName = getUniqueName(m_captureFile.getOriginalName(), m_captureFile.getDirectory());
					if(strNewName == null) {
						return STATUS_ERROR;
					}
					m_captureFile.setName(strNewName);
				}
			}
		}
		else {
			String strNewName = getUniqueName(m_captureFile.getOriginalName(), m_captureFile.getDirectory());
			if(strNewName == null) {
				return STATUS_ERROR;
			}
			m_captureFile.setName(strNewName);
		}

		return STATUS_OK;
	}

	/**
	 * Changes the channel of the capture.
	 * @param channel The channel to change.
	 * @return The status of the action.
	 */
	public int changeChannel(Channel channel)
	{
		// add file to delete list if not enough space and keep files for specified minutes
		int nResult = setName();
		if(nResult != STATUS_OK) {
			return nResult;
		}

		m_item.setRunningChannel(channel);

		nResult = m_captureProcess.changeChannel(m_item, m_captureFile, channel, this);

		//Replace all $KEYVALUE with real values
		m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

		m_item.log("Change channel result: " + getStatus(nResult));
		return nResult;
	}

	/**
	 * Changes the setting of the capture.
	 * @param channel The channel to change.
	 * @return The status of the action.
	 */
	public int changeSetting(Channel channel)
	{
		// add file to delete list if not enough space and keep files for specified minutes
		int nResult = setName();
		if(nResult != STATUS_OK) {
			return nResult;
		}

		m_item.setRunningChannel(channel);

		nResult = m_captureProcess.changeSetting(m_item, m_captureFile, channel, this);

		//Replace all $KEYVALUE with real values
		m_captureFile.replaceKeywordsFullPathTemplates(m_captureEngine, m_captureProcess.getCaptureDevice(), m_item, channel);

		m_item.log("Change setting result: " + getStatus(nResult));
		return nResult;
	}

	/**
	 * Changes the capture device.
	 * @param channel The channel to change.
	 * @return The status of the action.
	 */
	public int changeDevice(Channel channel)
	{
		// add file to delete list if not enough space and keep files for specified minutes
		int nResult = setName();
		if(nResult != STATUS_OK) {
			return nResult;
		}

		nResult = m_captureProcess.stopCapture(m_item, m_captureFile, m_item.getRunningChannel(), this);

		// Schedule item's running channel changes to the still selected channel since there is a device change
		m_item.setRunningChannel(channel);

		// A failed stop returns its code without starting on a new device.
		if(nResult != STATUS_OK) {
			return nResult;
		}

		// The device is chosen again from scratch. A stream port already held stays in use because
		// it is above 0.
		return startCapture(channel);
	}

	/**
	 * Returns the client get address of the device.
	 * @return The client get address of the device or empty string, if not any.
	 */
	public String getClientGetAddress() {
		Channel channel = m_item.getRunningChannel();
		return m_captureProcess.getClientGetAddress(m_item, channel, m_captureFile);
	}

	/**
	 * Checks if to wait for client response.
	 * @return <code>true</code> to wait for response or else <code>false</code>.
	 */
	public boolean isWaitClientGetAddress() {
		return m_captureFile.isWaitClientGetAddress();
	}

	/**
	 * @return <code>true</code> if seekable, otherwise <code>false</code>
	 */
	public boolean isSeekable() {
		return m_captureFile.isSeekable();
	}

	/**
	 * @return <code>true</code> if capture is streaming to file(s), otherwise <code>false</code>
	 */
	public boolean isFile() {
		return (m_captureFile.getFilenameCount() > 0);
	}

	/**
	 * Sets the last response time to 'now'.
	 */
	public void setLastTime() {
		m_lastResponseTime = System.nanoTime();
	}

	/**
	 * Changes the last response time only if the given time is after the last response time.
	 * @param lastTime The time to change the last response time.
	 */
	public void setLastTime(long lastTime) {
		// This keeps m_lastResponseTime from moving backwards; lastTime must be a System.nanoTime
		// value.
		if(lastTime > m_lastResponseTime) {
			m_lastResponseTime = lastTime;
		}
	}

	/**
	 * @return the time in seconds
	 */
	public long getKeepAliveTime() {
		// Nanoseconds back to whole seconds.
		return m_keepAliveTime/(1000*1000*1000);
	}

	/**
	 * Returns whether the source engine can change settings while capturing.
	 * @return <code>true</code> when the engine can capture and change setting, <code>false</code> otherwise.
	 */
	public boolean isSettingChangeable() {
		return m_captureEngine.isCanRecordMultiple();
	}

	/**
	 * Sets whether this action originated from a live stream that became a recording.
	 * @param bLiveToNormal <code>true</code> when the live stream became a recording.
	 */
	public void setLiveToNormal(boolean bLiveToNormal) {
		m_bLiveToNormal = bLiveToNormal;
	}

	/**
	 * Checks whether this action originated from a live stream that became a recording.
	 * @return <code>true</code> when it did and <code>false</code> otherwise.
	 */
	public boolean isLiveToNormal() {
		return m_bLiveToNormal;
	}

	/**
	 * The signal statistic of a channel that it receives.
	 * @return The signal statistic of a channel.
	 */
	public String getSignalStatistic() {
		return m_captureProcess.sendAndGetSignalStatistic();
	}

	/**
	 * Returns the frequency statistic of a channel that it receives.
	 * @return The frequency statistic of the channel.
	 */
	public String getFrequencyStatistic() {
		return m_captureProcess.sendAndGetFrequencyStatistic();
	}

	private void releaseStreamPort() {
		// Only ports above 0 came from the store; 0 and -1 are not returned. The field always ends
		// at -1, so a second call does nothing.
		if(m_streamPort > 0) {
			m_store.returnStreamPort(m_streamPort);
		}
		m_streamPort = -1;
	}

	private String replaceKeywords(String strCommand) {
		// Keywords are replaced in this order: engine, file, store, device, item, channel. Text
		// produced by an earlier stage can be replaced by a later one. m_captureProcess must be
		// set.
		strCommand = m_captureEngine.replaceKeywords(strCommand);
		strCommand = m_captureFile.replaceKeywords(strCommand);
		strCommand = m_store.replaceKeywords(strCommand);
		strCommand = m_captureProcess.getCaptureDevice().replaceKeywords(strCommand);
		strCommand = m_item.replaceKeywords(strCommand);
		Channel channel = m_item.getRunningChannel();
		if(channel != null) {
			strCommand = channel.replaceKeywords(strCommand);
		}

		return strCommand;
	}

	/**
	 * Returns the name of the file to create, with keywords replaced.
	 * @return The name of the file to create.
	 */
	public String getCreateFileName() {
		return replaceKeywords(m_createFileName);
	}

	/**
	 * Returns the type of the file to create, with keywords replaced.
	 * @return The type of the file to create.
	 */
	public String getCreateFileType() {
		return replaceKeywords(m_createFileType);
	}

	/**
	 * Blocks the caller up to m_redirectDelay ms before building the redirect. With "Redirect When
	 * Files Exist" above 0, it polls every 100 ms and stops early once isFilesExist reports true.
	 * A 250 ms delay sleeps at most three times, which is 300 ms. An interrupt ends the wait, and
	 * the redirect is still returned.
	 */
	public String getRedirect() {
		if(m_redirectDelay > 0) {
			try {
				if(m_redirectWhenFilesExist > 0) {
					int nSlept = 0;
					while(nSlept < m_redirectDelay) {
						if(m_captureFile.isFilesExist(m_redirectWhenFilesExist)) {
							break;
						}
						Thread.sleep(100);
						nSlept += 100;
					}
				}
				else {
					Thread.sleep(m_redirectDelay);
				}
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		return replaceKeywords(m_redirect);
	}

	/**
	 * Returns the content of the file to create, with keywords replaced.
	 * @return The content of the file to create.
	 */
	public String getCreateFileContent() {
		return replaceKeywords(m_createFileContent);
	}

	/**
	 * Sends email to the email list specified on the settings.
	 * @param propertyName The property that enables this email.
	 * @param subject The subject of the email.
	 */
	private void sendEmail(String propertyName, String subject) {
		// check if the email is enabled
		String emailEnabled = m_store.getProperty(propertyName, "No");
		// Only the exact value "Yes" enables the email. It is sent on its own thread in the
		// caller's thread group, so the capture does not wait for it.
		if (!emailEnabled.equals("Yes")) {
			return;
		}
		DVScheduler.log("Sending Email: "+subject);
		EmailSenderThread sender = new EmailSenderThread();
		sender.setSubject(subject);
		sender.setBody(m_item.getDescriptionAndLog());
		Thread mailThread = new Thread(Thread.currentThread().getThreadGroup(), sender, sender.getClass().getName());
		mailThread.start();
	}

	/**
	 * Returns the capture start time.
	 * @return The capture start time.
	 */
	public long getStartCaptureTime() {
		// This stays negative until a capture has started.
		if (m_start < 0) {
			DVScheduler.log("Error in CaptureTask.getStartCaptureTime()");
		}
		return m_start;
	}

	/**
	 * Returns the capture time.
	 * @return The capture time in milliseconds.
	 */
	public long getCaptureTime() {
		if (m_start < 0 || m_stop < 0) {
			DVScheduler.log("Error in CaptureTask.getCaptureTime()");
			return 0;
		}

		// Two stamps 90 s apart give 90,000,000,000 / 1,000,000 = 90,000 ms.
		return (m_stop - m_start)/(1000*1000);
	}

	private void addAutoDelete(int keepforminutes) {
		for(int i=0; i < m_captureFile.getFilenameCount(); ++i) {
			File captureFile = new File(m_captureFile.getFullPath(i));
			// add file to delete list if not yet in the list
			if (captureFile.exists()) {
				m_store.addAutoDeleteFile(captureFile, keepforminutes);
			}
		}
		// The list is saved on every call, even when no file existed.
		m_store.saveAutoDeleteList(null);
	}

	public String getStopRecordingCommand() {
		return m_stopRecordingCommand;
	}
}
