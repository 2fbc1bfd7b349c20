import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The tuners of devices.xml in the data folder:
 * <code>&lt;devices&gt;&lt;device name="…"&gt;&lt;networktype&gt;DVB-T&lt;/networktype&gt;&lt;parent&gt;…&lt;/parent&gt;&lt;/device&gt;&lt;/devices&gt;</code>.
 */
class CaptureDeviceList {

	private static CaptureDeviceList m_instance = null;

	/**
	 * The data store the list was loaded for; a new store (another data folder) reloads the list.
	 */
	private DataStore m_store;
	private Vector<CaptureDevice> m_devices = new Vector<CaptureDevice>();

	public static synchronized CaptureDeviceList getInstance() {
		DataStore store = DataStore.getInstance();
		// Identity comparison: a different DataStore instance rebuilds the list from its
		// devices.xml, with new device objects and no processes bound.
		if (m_instance == null || m_instance.m_store != store) {
			m_instance = new CaptureDeviceList(store);
		}
		return m_instance;
	}

	private CaptureDeviceList(DataStore store) {
		m_store = store;
		NodeList nodes = DataStore.readXml("devices.xml");
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text, whitespace and comment nodes are skipped. Only device elements get a number,
			// so numbers run 0, 1, 2… without gaps.
			if (!nodes.item(i).getNodeName().equals("device")) {
				continue;
			}
			Element element = (Element) nodes.item(i);
			Vector<String> networkTypes = new Vector<String>();
			String parentName = "";
			NodeList children = element.getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node node = children.item(j);
				if (node.getNodeName().equals("networktype")) {
					networkTypes.add(node.getTextContent().trim());
				}
				else if (node.getNodeName().equals("parent")) {
					// Network types accumulate, but with several parent elements the last one
					// wins.
					parentName = node.getTextContent().trim();
				}
			}
			CaptureDevice device = new CaptureDevice(element.getAttribute("name"), networkTypes, parentName, m_devices.size(), this);
			m_devices.add(device);
			DVScheduler.log("Device " + device.getNumber() + ": " + device.getName() + " - " + device.getNetworkType()
				+ (parentName.isEmpty() ? "" : ", parent " + parentName));
		}
	}

	public CaptureDevice getDeviceAt(int i) {
		return m_devices.get(i);
	}

	public int getDeviceCount() {
		return m_devices.size();
	}

	/**
	 * The device of that name, or null.
	 */
	public CaptureDevice getDevice(String name) {
		for (CaptureDevice device : m_devices) {
			if (device.getName().equals(name)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * The devices whose parent is the given device.
	 */
	public Vector<CaptureDevice> getChildren(CaptureDevice parent) {
		Vector<CaptureDevice> children = new Vector<CaptureDevice>();
		for (CaptureDevice device : m_devices) {
			if (device.getParentName().equals(parent.getName())) {
				children.add(device);
			}
		}
		return children;
	}

	/**
	 * The number of devices without a parent that can receive the network type of the channel.
	 */
	public int getDeviceCountByChannelWithNoParent(Channel channel) {
		return getDeviceCountWithNoParent(channel.getNetworkType());
	}

	/**
	 * The number of devices without a parent that can receive the network type.
	 */
	public int getDeviceCountWithNoParent(String networkType) {
		int count = 0;
		for (CaptureDevice device : m_devices) {
			// Devices whose parent is listed are left out, so a tuner sharing its parent's input
			// is not counted separately.
			if (!device.isParentPresent() && device.isNetworkTypeCompatible(networkType)) {
				count++;
			}
		}
		return count;
	}
}
