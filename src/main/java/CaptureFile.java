import java.io.File;
import java.util.Vector;

/**
 * The name, folder and file(s) of one capture, with the command templates of its capture type.
 * The names are kept unformatted; the getters apply the capture type's filename encoding.
 */
class CaptureFile {

	private String m_name;
	private String m_unformattedName;
	private String m_originalName = "";
	private String m_directory = "";
	private String m_originalDirectory = "";
	private int m_encoding = Formatter.TYPE_UNFORMATTED;
	private int m_streamPort = -1;

	private Vector<String> m_fullPathTemplates = new Vector<String>();
	private Vector<String> m_fullPaths = new Vector<String>();

	private String m_commandTemplate = "";
	private String m_changeChannelTemplate = "";
	private String m_changeSettingTemplate = "";
	private String m_clientGetAddressTemplate = "";
	private int m_clientGetAddressDelay = 0;
	private int m_clientGetAddressWhenFilesExist = 0;
	private boolean m_bSeekable = false;

	/**
	 * @param name The name from the item's file pattern, without folder or extension.
	 */
	public CaptureFile(String name) {
		m_name = name;
		m_unformattedName = name;
	}

	/**
	 * The name with the filename encoding applied.
	 */
	public String getName() {
		return Formatter.encode(m_name, m_encoding);
	}

	public void setName(String name) {
		m_name = name;
	}

	/**
	 * The name as the file pattern gave it.
	 */
	public String getUnformattedName() {
		return m_unformattedName;
	}

	/**
	 * The name before a number was appended to make it unique.
	 */
	public String getOriginalName() {
		return m_originalName;
	}

	public void setOriginalName(String name) {
		m_originalName = name;
	}

	/**
	 * The capture folder with the filename encoding applied.
	 */
	public String getDirectory() {
		return Formatter.encode(m_directory, m_encoding);
	}

	public void setDirectory(String directory) {
		m_directory = directory;
	}

	/**
	 * The capture folder as chosen (an absolute path).
	 */
	public String getUnformattedDirectory() {
		return m_directory;
	}

	/**
	 * The capture folder as Capture.path lists it.
	 */
	public String getOriginalDirectory() {
		return m_originalDirectory;
	}

	public void setOriginalDirectory(String directory) {
		m_originalDirectory = directory;
	}

	/**
	 * @param encoding One of the Formatter.TYPE_ constants.
	 */
	public void setEncoding(int encoding) {
		m_encoding = encoding;
	}

	public void setStreamPort(int port) {
		m_streamPort = port;
	}

	public void setFullPathTemplates(Vector<String> templates) {
		// Paths are cleared with the templates, so getFullPath gives "" until
		// replaceKeywordsFullPathTemplates runs again. Old paths never pair with new templates.
		m_fullPathTemplates = new Vector<String>(templates);
		m_fullPaths = new Vector<String>();
	}

	/**
	 * The number of files the capture writes (its "Filename->" and "||" lines).
	 */
	public int getFilenameCount() {
		return m_fullPathTemplates.size();
	}

	/**
	 * The full path of the first file, empty when the capture writes no file.
	 */
	public String getFullPath() {
		return getFullPath(0);
	}

	/**
	 * The full path of file i as the last replaceKeywordsFullPathTemplates made it, empty when
	 * there is none.
	 */
	public String getFullPath(int i) {
		// Negative or past-the-end indexes, or paths not yet made, give "" instead of an
		// exception.
		if (i < 0 || i >= m_fullPaths.size()) {
			return "";
		}
		return m_fullPaths.get(i);
	}

	/**
	 * Makes the full paths from the templates: $filename (the name through the engine's
	 * formatFileName), $directory and $streamport, then the keywords of the store, device (when
	 * given), item and channel.
	 */
	public void replaceKeywordsFullPathTemplates(CaptureEngine engine, CaptureDevice device, ScheduleItem item, Channel channel) {
		Vector<String> fullPaths = new Vector<String>();
		for (String template : m_fullPathTemplates) {
			// Engine keywords go first, so any $filename, $directory or $streamport their values
			// contain is replaced by the following steps.
			String path = engine.replaceKeywords(template);
			// Here $filename gets the engine's formatting of the encoded name. In replaceKeywords
			// it gets the encoded name only.
			path = path.replace("$filename", engine.formatFileName(getName()));
			path = path.replace("$directory", getDirectory());
			path = replaceStreamPort(path);
			path = DataStore.getInstance().replaceKeywords(path);
			if (device != null) {
				path = device.replaceKeywords(path);
			}
			path = item.replaceKeywords(path);
			if (channel != null) {
				path = channel.replaceKeywords(path);
			}
			fullPaths.add(path);
		}
		// The list is built locally and swapped in at the end, so readers see either the old paths
		// or the complete new ones.
		m_fullPaths = fullPaths;
	}

	/**
	 * Replaces $fullpath1 … $fullpathN (file 1 to N), $fullpath (the first file), $filename,
	 * $directory and $streamport.
	 */
	public String replaceKeywords(String s) {
		// The highest numbers go first, so $fullpath1 does not eat the start of $fullpath12.
		for (int i = m_fullPaths.size(); i >= 1; i--) {
			s = s.replace("$fullpath" + i, m_fullPaths.get(i - 1));
		}
		// This runs after the numbered forms, so only the bare keyword is left to match.
		s = s.replace("$fullpath", getFullPath());
		s = s.replace("$filename", getName());
		s = s.replace("$directory", getDirectory());
		return replaceStreamPort(s);
	}

	private String replaceStreamPort(String s) {
		// With no port set (-1) or a port of 0, the $streamport keyword stays in the text.
		if (m_streamPort > 0) {
			s = s.replace("$streamport", Integer.toString(m_streamPort));
		}
		return s;
	}

	/**
	 * Whether at least n of the capture's files exist.
	 */
	public boolean isFilesExist(int n) {
		int count = 0;
		for (String path : m_fullPaths) {
			if (new File(path).exists()) {
				count++;
			}
		}
		// n of 0 or less is always true.
		return count >= n;
	}

	public String getCommandTemplate() {
		return m_commandTemplate;
	}

	public void setCommandTemplate(String template) {
		m_commandTemplate = template;
	}

	public String getChangeChannelTemplate() {
		return m_changeChannelTemplate;
	}

	public void setChangeChannelTemplate(String template) {
		m_changeChannelTemplate = template;
	}

	public String getChangeSettingTemplate() {
		return m_changeSettingTemplate;
	}

	public void setChangeSettingTemplate(String template) {
		m_changeSettingTemplate = template;
	}

	public String getClientGetAddressTemplate() {
		return m_clientGetAddressTemplate;
	}

	public void setClientGetAddressTemplate(String template) {
		m_clientGetAddressTemplate = template;
	}

	/**
	 * @param delay The most milliseconds to wait before the client get address is given.
	 */
	public void setClientGetAddressDelay(int delay) {
		m_clientGetAddressDelay = delay;
	}

	/**
	 * @param n The number of files whose existence ends the wait early; 0 waits the whole delay.
	 */
	public void setClientGetAddressWhenFilesExist(int n) {
		m_clientGetAddressWhenFilesExist = n;
	}

	/**
	 * Whether the client is to wait for an address (the capture type has a client get address).
	 */
	public boolean isWaitClientGetAddress() {
		return !m_clientGetAddressTemplate.isEmpty();
	}

	/**
	 * Waits the client-get-address delay; with "Client Get Address When Files Exist" above 0 it
	 * polls every 100 ms and ends as soon as that many files exist.
	 */
	public void waitClientGetAddress() {
		try {
			if (m_clientGetAddressWhenFilesExist > 0) {
				int nSlept = 0;
				// Example: with a delay of 3000 and n = 2, there are at most 30 checks 100 ms
				// apart, stopping as soon as 2 files exist. A delay of 0 never sleeps.
				while (nSlept < m_clientGetAddressDelay && !isFilesExist(m_clientGetAddressWhenFilesExist)) {
					Thread.sleep(100);
					nSlept += 100;
				}
			}
			else if (m_clientGetAddressDelay > 0) {
				// Without a files-exist count, a delay of 0 or less returns at once.
				Thread.sleep(m_clientGetAddressDelay);
			}
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag for the caller. The wait ends early.
			Thread.currentThread().interrupt();
		}
	}

	public boolean isSeekable() {
		return m_bSeekable;
	}

	public void setSeekable(boolean bSeekable) {
		m_bSeekable = bSeekable;
	}
}
