import java.util.Vector;

/**
 * One tuner of devices.xml: its name, network types, optional parent device and the engine
 * process that runs on it.
 */
class CaptureDevice {

	private String m_name;
	private Vector<String> m_networkTypes;
	private String m_parentName;
	private int m_number;
	private CaptureDeviceList m_list;
	private CaptureProcess m_captureProcess = null;
	private boolean m_bStarting = false;

	/**
	 * @param number The index of the device in its list.
	 * @param parentName The name of the device this one shares its input with, empty for none.
	 */
	public CaptureDevice(String name, Vector<String> networkTypes, String parentName, int number, CaptureDeviceList list) {
		m_name = name;
		m_networkTypes = networkTypes;
		m_parentName = parentName;
		m_number = number;
		m_list = list;
	}

	public synchronized CaptureProcess getCaptureProcess() {
		return m_captureProcess;
	}

	/**
	 * Binds an engine process to the device; null makes the device free.
	 */
	public synchronized void setCaptureProcess(CaptureProcess captureProcess) {
		m_captureProcess = captureProcess;
	}

	/**
	 * Frees the device when the given process is still the one bound to it.
	 */
	public synchronized void releaseCaptureProcess(CaptureProcess captureProcess) {
		// Identity check: a late release from an ended process must not free a device that has
		// since been bound to a new process.
		if (m_captureProcess == captureProcess) {
			m_captureProcess = null;
		}
	}

	/**
	 * Keeps a free device taken while a start on it waits for its task.
	 */
	public synchronized void setStarting(boolean bStarting) {
		m_bStarting = bStarting;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * The network types of the device, joined with ", ".
	 */
	public String getNetworkType() {
		return String.join(", ", m_networkTypes);
	}

	public String getParentName() {
		return m_parentName;
	}

	/**
	 * The index of the device in devices.xml.
	 */
	public int getNumber() {
		return m_number;
	}

	/**
	 * The demodulator setting the device is tuned to, empty when it is free.
	 */
	public String getSetting() {
		CaptureProcess captureProcess = getCaptureProcess();
		if (captureProcess == null) {
			return "";
		}
		return captureProcess.getChannel().getSimilarDemodulatorSetting();
	}

	/**
	 * @return 0 free (no process), 1 idle (a process without recordings), 2 capturing, 3 taken by a
	 * start that waits for its task.
	 */
	public int getStatus() {
		CaptureProcess captureProcess = getCaptureProcess();
		if (captureProcess == null) {
			// Status 3 only applies while no process is bound. Once one is bound, m_bStarting has
			// no effect.
			return (m_bStarting ? 3 : 0);
		}
		// EPG scans are not counted, so a device running only an EPG scan reports 1 (idle).
		if (captureProcess.getTotalCapture() == 0) {
			return 1;
		}
		return 2;
	}

	/**
	 * Whether the only work of the device is an EPG scan.
	 */
	public boolean isEpgScan() {
		CaptureProcess captureProcess = getCaptureProcess();
		return captureProcess != null && captureProcess.isEpgScanOnly();
	}

	public boolean isNetworkTypeCompatible(String networkType) {
		return m_networkTypes.contains(networkType);
	}

	/**
	 * Whether the running device can be retuned to the channel: same hard setting (network type)
	 * as the channel it is tuned to, and a network type it supports.
	 */
	public boolean isHardSettingCompatible(Channel channel) {
		CaptureProcess captureProcess = getCaptureProcess();
		return captureProcess != null
			&& captureProcess.getChannel().isHardDemodulatorSettingEqual(channel)
			&& isNetworkTypeCompatible(channel.getNetworkType());
	}

	public boolean isParentPresent() {
		// A parent name that names no device in the list counts as no parent.
		return !m_parentName.isEmpty() && m_list.getDevice(m_parentName) != null;
	}

	/**
	 * A device sharing its input with a parent can take the channel when the parent is free or
	 * tuned to the same setting.
	 */
	public boolean isParentCompatible(Channel channel) {
		CaptureDevice parent = m_list.getDevice(m_parentName);
		// When no device goes by the parent name, there is nothing to conflict with.
		return parent == null || parent.isSettingCompatible(channel);
	}

	public boolean isChildsPresent() {
		return !m_list.getChildren(this).isEmpty();
	}

	/**
	 * The device can take the channel when each of its child devices is free or tuned to the same
	 * setting.
	 */
	public boolean isChildsCompatible(Channel channel) {
		for (CaptureDevice child : m_list.getChildren(this)) {
			if (!child.isSettingCompatible(channel)) {
				return false;
			}
		}
		return true;
	}

	private boolean isSettingCompatible(Channel channel) {
		// A free device never blocks. A busy one must be at exactly the same similar demodulator
		// setting string.
		return getStatus() == 0 || getSetting().equals(channel.getSimilarDemodulatorSetting());
	}

	/**
	 * Replaces $devicename and $deviceindex.
	 */
	public String replaceKeywords(String s) {
		s = s.replace("$devicename", m_name);
		s = s.replace("$deviceindex", Integer.toString(m_number));
		return s;
	}
}
