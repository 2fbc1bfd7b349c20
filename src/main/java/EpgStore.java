import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The programme guide: one EpgChannel per XMLTV channel id, kept in the data folder's epgStor/
 * and loaded from the XMLTV providers and from EPG-scan output.
 */
class EpgStore {

	/**
	 * The serialized channel summaries (EpgChannel[]) in epgStor/, read at start.
	 */
	private static final String INDEX_FILE = "channels.idx";

	private static EpgStore m_instance = null;

	/**
	 * The store whose data folder this guide belongs to.
	 */
	private DataStore m_dataStore;
	private Map<String, EpgChannel> m_channels = new ConcurrentSkipListMap<String, EpgChannel>();

	/**
	 * The guide of the current data store; a new data store (DataStore.setSaveFolder) gets a guide
	 * read from its own folder.
	 */
	public static synchronized EpgStore getInstance() {
		DataStore dataStore = DataStore.getInstance();
		// A different DataStore instance means another data folder, so the guide is read again
		// from that folder's epgStor.
		if (m_instance == null || m_instance.m_dataStore != dataStore) {
			m_instance = new EpgStore(dataStore);
		}
		return m_instance;
	}

	private EpgStore(DataStore dataStore) {
		m_dataStore = dataStore;
		File index = new File(getFolder(), INDEX_FILE);
		// No index yet leaves the guide empty until the first load writes one.
		if (!index.isFile()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(index)))) {
			// An unreadable or incompatible index leaves the guide empty; the next load writes a
			// new index from what it loads.
			for (EpgChannel channel : (EpgChannel[]) in.readObject()) {
				m_channels.put(channel.getEpgChannelId(), channel);
			}
			DVScheduler.log("EPG: " + m_channels.size() + " channels read from " + index.getPath());
		}
		catch (Exception e) {
			DVScheduler.log("EPG: error reading " + index.getPath() + ": " + e);
		}
	}

	private static File getFolder() {
		// The folder name is appended directly, so m_saveFolderData has to end with a separator.
		return new File(DataStore.m_saveFolderData + "epgStor");
	}

	public EpgChannel[] getChannels() {
		// The map is sorted by channel id, so the array is too; it is a snapshot that a running
		// load does not change.
		return m_channels.values().toArray(new EpgChannel[0]);
	}

	/**
	 * Loads every configured provider (EPG.url, EPG.service.url, EPG.files) and appends one line
	 * per provider to the summary; a failing provider does not stop the others.
	 * @param emailType 1 ends each summary line with "&lt;br&gt;" (HTML mail).
	 * @param n Not used; EpgLoaderThread passes 1.
	 */
	public synchronized void loadXmltv(StringBuffer summary, int emailType, int n) {
		// One time for the whole run, so every provider and the final clean-up drop ended items
		// against the same moment.
		long now = System.currentTimeMillis();
		EpgLoader loader = new EpgLoader();
		getFolder().mkdirs();

		String url = getSetting("EPG.url");
		if (!url.isEmpty()) {
			LoadResult result = new LoadResult();
			try {
				for (byte[] data : loader.getDataFromURL(url, getSetting("EPG.url.id"), getSetting("EPG.url.password"))) {
					// Each fetched document is parsed on its own; a bad one sets the error while
					// the others still merge.
					loadDocument(result, () -> addDoctype(loader, data), now);
				}
			}
			catch (Exception e) {
				result.fail(e);
			}
			appendSummary(summary, emailType, result.getLine("EPG.url " + url));
		}

		String serviceUrl = getSetting("EPG.service.url");
		if (!serviceUrl.isEmpty()) {
			LoadResult result = new LoadResult();
			try {
				// A non-numeric EPG.service.days throws here and skips the whole service; the
				// error shows in its summary line.
				int days = Integer.parseInt(m_dataStore.getProperty("EPG.service.days", "7").trim());
				for (byte[] data : loader.getDataFromXMLservice(serviceUrl, getSetting("EPG.service.channels"), days)) {
					loadDocument(result, () -> addDoctype(loader, data), now);
				}
			}
			catch (Exception e) {
				result.fail(e);
			}
			appendSummary(summary, emailType, result.getLine("EPG.service.url " + serviceUrl));
		}

		String files = getSetting("EPG.files");
		if (!files.isEmpty()) {
			LoadResult result = new LoadResult();
			for (File file : loader.getDataFromFiles(files, summary, emailType)) {
				loadDocument(result, () -> loader.getFileContents(file.getPath()), now);
			}
			appendSummary(summary, emailType, result.getLine("EPG.files " + files));
		}

		// Runs even when no provider is configured, so ended items still go and the index is
		// rewritten.
		dropEndedAndSaveAll(now);
	}

	/**
	 * Loads one EPG-scan output file into the guide, merging into the channels already stored.
	 */
	public synchronized void loadInternalXmltv_Lock(File file) {
		long now = System.currentTimeMillis();
		EpgLoader loader = new EpgLoader();
		getFolder().mkdirs();
		LoadResult result = new LoadResult();
		// Synchronized like loadXmltv, so a scan file and a provider load never merge into the
		// channels at the same time.
		loadDocument(result, () -> loader.getFileContents(file.getPath()), now);
		DVScheduler.log(result.getLine("EPG scan " + file.getPath()));
		dropEndedAndSaveAll(now);
	}

	private String getSetting(String key) {
		// Trimmed, so a setting of only spaces counts as unset.
		return m_dataStore.getProperty(key, "").trim();
	}

	private static void appendSummary(StringBuffer summary, int emailType, String line) {
		DVScheduler.log(line);
		summary.append(line);
		if (emailType == 1) {
			summary.append("<br>");
		}
		summary.append("\n");
	}

	/**
	 * Passes fetched data through EpgLoader.getFileContents, so that it gets the same DOCTYPE (the
	 * XHTML entity sets) as the files do.
	 */
	private static byte[] addDoctype(EpgLoader loader, byte[] data) throws Exception {
		File temp = File.createTempFile("xmltv", ".xml");
		try {
			Files.write(temp.toPath(), data);
			return loader.getFileContents(temp.getPath());
		}
		finally {
			// Deleted in finally, so the temp file goes even when getFileContents throws.
			temp.delete();
		}
	}

	/**
	 * Parses one XMLTV document and merges it into the guide; an error leaves the guide as it was
	 * for that document.
	 */
	private void loadDocument(LoadResult result, Callable<byte[]> document, long now) {
		// Counted before parsing, so a document that fails still keeps the summary from saying "no
		// data".
		result.m_documents++;
		try {
			XmltvHandler xmltv = new XmltvHandler();
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			// A week of guide easily holds more than the JDK's 64000 entity references (&eacute;
			// ...); the limit on the total size of expanded entities stays.
			parser.setProperty("jdk.xml.entityExpansionLimit", "0");
			parser.parse(new ByteArrayInputStream(document.call()), xmltv);
			// Merged only after the whole document parsed; a parse error part way through leaves
			// the guide untouched for it.
			merge(xmltv, result, now);
		}
		catch (Exception e) {
			result.fail(e);
		}
	}

	/**
	 * Puts the programmes that have not ended into the channels of their ids (an item replaces
	 * the stored items it overlaps) and saves those channels.
	 */
	private void merge(XmltvHandler xmltv, LoadResult result, long now) {
		// Ids of channel and programme elements both count, in document order, so programmes of an
		// id without a channel element still get a channel.
		Set<String> ids = new LinkedHashSet<String>(xmltv.m_names.keySet());
		ids.addAll(xmltv.m_programmes.keySet());
		for (String id : ids) {
			String name = xmltv.m_names.get(id);
			EpgChannel channel = m_channels.get(id);
			if (channel == null) {
				// A new channel is named by its display name, or by its id when the document gives
				// none.
				channel = new EpgChannel(id, name == null ? id : name, "", -2, -2, -2, -2, false);
				m_channels.put(id, channel);
			}
			else if (name != null) {
				// A document without a display name keeps the name already stored.
				channel.setEpgChannelName(name);
			}
			List<GuideItem> items = xmltv.m_programmes.get(id);
			if (items != null) {
				for (GuideItem item : items) {
					// Programmes that have already ended are not stored; the one running now is.
					if (item.getStop().getTime() > now) {
						channel.replaceStopToStart(item);
						result.m_programmes++;
					}
				}
			}
			channel.setLoadTime();
			dropEnded(channel, now);
			channel.save();
			// Counted even when none of its programmes was stored, so the summary gives the
			// channels seen.
			result.m_channelIds.add(id);
		}
		if (xmltv.m_skipped > 0) {
			DVScheduler.log("EPG: " + xmltv.m_skipped + " programmes skipped for a missing channel or invalid start/stop");
		}
	}

	/**
	 * Removes the items that ended before now; the item running now stays.
	 */
	private static void dropEnded(EpgChannel channel, long now) {
		// Nothing to drop while the earliest stop still lies ahead.
		if (channel.isEmpty() || channel.getMinStopTime() > now) {
			return;
		}
		GuideItem[] current = channel.getItemsInc(now, Long.MAX_VALUE);
		// Everything before the start of the first item still running or to come goes; with no
		// such item, all items go.
		channel.removeOldItems(current.length > 0 ? current[0].getStart().getTime() : Long.MAX_VALUE);
	}

	/**
	 * Drops ended items from every channel, saves the changed ones and writes the index.
	 */
	private void dropEndedAndSaveAll(long now) {
		for (EpgChannel channel : m_channels.values()) {
			dropEnded(channel, now);
			channel.save();
		}
		File index = new File(getFolder(), INDEX_FILE);
		// Saved channels are unloaded, so their summaries are current; the class lock keeps them
		// from being loaded while they are written.
		synchronized (EpgChannel.class) {
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(index)))) {
				out.writeObject(getChannels());
			}
			catch (Exception e) {
				DVScheduler.log("EPG: error writing " + index.getPath() + ": " + e);
			}
		}
	}

	/**
	 * XMLTV time "yyyyMMddHHmmss Z", the offset being optional (then local time).
	 */
	static Date parseTime(String time) throws ParseException {
		String digits = time.trim();
		String offset = digits.length() > 14 ? digits.substring(14).trim() : "";
		digits = digits.substring(0, Math.min(14, digits.length()));
		SimpleDateFormat format = new SimpleDateFormat(offset.isEmpty() ? "yyyyMMddHHmmss" : "yyyyMMddHHmmss Z");
		format.setLenient(false);
		// A ParseException here makes addProgramme skip the programme. Without an offset the time
		// is read as local time; a time followed by " +0100" is read in that offset. Non-lenient,
		// so a month 13 throws instead of rolling over.
		return format.parse(offset.isEmpty() ? digits : digits + " " + offset);
	}

	/**
	 * What one provider gave: its channels, the programmes stored and the last error.
	 */
	private static class LoadResult {
		int m_documents = 0;
		int m_programmes = 0;
		Set<String> m_channelIds = new HashSet<String>();
		String m_error = null;

		void fail(Exception e) {
			// Only the last error is kept for the summary line.
			m_error = e.toString();
			DVScheduler.log("EPG: load error: " + e);
		}

		String getLine(String source) {
			// "no data" only when nothing was fetched and nothing failed.
			if (m_documents == 0 && m_error == null) {
				return source + ": no data";
			}
			String line = source + ": " + m_channelIds.size() + " channels, " + m_programmes + " programmes";
			return m_error == null ? line : line + ", error: " + m_error;
		}
	}

	/**
	 * Collects the channels (id and first display name) and the programmes (first title and
	 * description, all categories) of an XMLTV document. Serves the XHTML entity sets that
	 * EpgLoader's DOCTYPE names from the class path; other external DTDs are read as empty.
	 */
	private static class XmltvHandler extends DefaultHandler {
		Map<String, String> m_names = new LinkedHashMap<String, String>();
		Map<String, List<GuideItem>> m_programmes = new LinkedHashMap<String, List<GuideItem>>();
		int m_skipped = 0;

		private StringBuilder m_text = null;
		private String m_channelId = null;
		private String m_programmeChannel = null;
		private String m_start = null;
		private String m_stop = null;
		private String m_title = null;
		private String m_description = null;
		private Vector<String> m_categories = null;

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Only the last path segment is looked up on the class path; any folder part of the
			// system id is ignored.
			String name = systemId == null ? "" : systemId.substring(systemId.lastIndexOf('/') + 1);
			InputStream in = name.isEmpty() ? null : EpgStore.class.getResourceAsStream("/" + name);
			// An empty source instead of null keeps the parser from fetching an unknown DTD
			// itself.
			InputSource source = in == null ? new InputSource(new StringReader("")) : new InputSource(in);
			source.setSystemId(systemId);
			return source;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "channel":
				m_channelId = attributes.getValue("id");
				break;
			case "programme":
				m_programmeChannel = attributes.getValue("channel");
				m_start = attributes.getValue("start");
				m_stop = attributes.getValue("stop");
				// Reset for every programme, so a title or description never carries over from the
				// previous one.
				m_title = null;
				m_description = null;
				m_categories = new Vector<String>();
				break;
			case "display-name":
			case "title":
			case "desc":
			case "category":
				// Text is only collected inside these elements; endElement clears it again.
				m_text = new StringBuilder();
				break;
			default:
				break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (m_text != null) {
				m_text.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String text = m_text == null ? "" : m_text.toString().trim();
			m_text = null;
			switch (qName) {
			case "display-name":
				// Only the first display-name of a channel counts; later ones are ignored.
				if (m_channelId != null && !m_names.containsKey(m_channelId)) {
					m_names.put(m_channelId, text);
				}
				break;
			case "channel":
				m_channelId = null;
				break;
			case "title":
				// The first title wins; later titles of the same programme are ignored.
				if (m_title == null) {
					m_title = text;
				}
				break;
			case "desc":
				if (m_description == null) {
					m_description = text;
				}
				break;
			case "category":
				// m_categories is null outside a programme, so a category there is ignored; empty
				// and repeated ones are dropped.
				if (m_categories != null && !text.isEmpty() && !m_categories.contains(text)) {
					m_categories.add(text);
				}
				break;
			case "programme":
				addProgramme();
				break;
			default:
				break;
			}
		}

		private void addProgramme() {
			try {
				// A programme without channel, start or stop is counted as skipped, not stored.
				if (m_programmeChannel == null || m_start == null || m_stop == null) {
					throw new ParseException("missing channel, start or stop", 0);
				}
				Date start = parseTime(m_start);
				Date stop = parseTime(m_stop);
				// A zero-length or reversed programme is skipped too.
				if (!stop.after(start)) {
					throw new ParseException("stop not after start", 0);
				}
				// A missing title or description is stored as an empty string; the categories
				// vector goes in as it is.
				GuideItem item = new GuideItem(m_title == null ? "" : m_title, m_description == null ? "" : m_description, start, stop, m_categories);
				m_programmes.computeIfAbsent(m_programmeChannel, id -> new ArrayList<GuideItem>()).add(item);
			}
			catch (ParseException e) {
				m_skipped++;
			}
			// Cleared even after a skip, so the next programme starts with a new vector.
			m_programmeChannel = null;
			m_categories = null;
		}
	}
}
