/*
 * Keeps one channel's program guide as items keyed by start time in a sorted map, and holds that
 * map in memory only while it is needed. The items go to their own file per channel, apart from
 * the channel's serialized form; while unloaded, m_items is null and cached size and first/last
 * start and stop times answer queries. getItems() loads the file on demand, and the class-wide
 * loaded list caps memory by saving the earliest-loaded channel. save() writes the file, or
 * deletes it for an empty map, then unloads. Every access to loaded state locks on the class
 * object.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Custom writeObject/readObject serialize only the header fields and the cached item summary; the
 * items themselves are stored in the file named by getSaveFile().
 */
public class EpgChannel implements Serializable
{
	private static final long serialVersionUID = 7L;
	
	/**
	 * Bit flags kept in m_type: the second constructor sets the combined-guide bit, and the first
	 * sets the channel-present bit when bChannelPresent is true.
	 */
	private static int TYPE_COMBINED_GUIDE  = (1 << 0);
	private static int TYPE_CHANNEL_PRESENT = (1 << 1);
	
	/**
	 * getSetting() returns this for combined guides, and isCombinedGuide(String) matches it as a
	 * prefix.
	 */
	public static final String COMBINED_GUIDE = "Combined EPG";
	
	private int    m_type              = 0;
	private String m_epgChannelId      = "";  // "CNN"
	private String m_epgChannelName    = "";  // "CNN"
	private String m_setting           = "";  // Demodulator setting.
	private long   m_loadTime          = 0;   // Load time
	/**
	 * The ids default to -2. isGuideForChannel only compares them when the channel's id is 0 or
	 * more, so an unset id here never equals a set one there.
	 */
	private int    m_originalNetworkId = -2;  // -2 by default
	private int    m_transportStreamId = -2;
	private int    m_sourceId          = -2;
	private int    m_programId         = -2;
	
	/**
	 * Null means unloaded and non-null means loaded. A newly constructed channel starts loaded
	 * with an empty map but is not in m_loadedList.
	 */
	private TreeMap<Long,GuideItem> m_items = new TreeMap<Long,GuideItem>();
	/**
	 * The cached summary is only refreshed by unload() and is read only while m_items is null.
	 */
	private int m_itemsSize          = 0;
	/**
	 * The empty sentinels make tests such as m_itemsMinStartTime < beforeTime false for an empty
	 * channel.
	 */
	private long m_itemsMinStartTime = Long.MAX_VALUE;
	private long m_itemsMinStopTime  = Long.MAX_VALUE;
	private long m_itemsMaxStartTime = Long.MIN_VALUE;
	private long m_itemsMaxStopTime  = Long.MIN_VALUE;
	
	/**
	 * Channels in the order they were loaded, earliest first; it is touched only under the class
	 * lock.
	 */
	private static LinkedList<EpgChannel> m_loadedList = new LinkedList<EpgChannel>();
	
	
	/**
	 * Regular channel: setting is its demodulator setting, and bChannelPresent enables the
	 * program-id match in isGuideForChannel.
	 */
	public EpgChannel(String epgChannelId, String epgChannelName, String setting, int originalNetworkId, int transportStreamId, int sourceId, int programId, boolean bChannelPresent)
	{
		m_epgChannelId      = epgChannelId;
		m_epgChannelName    = epgChannelName;
		if (bChannelPresent)
			m_type |= TYPE_CHANNEL_PRESENT;
		m_setting           = setting;
		m_originalNetworkId = originalNetworkId;
		m_transportStreamId = transportStreamId;
		m_sourceId          = sourceId;
		m_programId         = programId;
	}
	
	
	/**
	 * Combined guide: m_setting stays empty until add_CombinedEpg or a replace..._CombinedGuide
	 * call passes a non-empty setting.
	 */
	public EpgChannel(String epgChannelId, String epgChannelName, int originalNetworkId, int transportStreamId, int sourceId, int programId)
	{
		m_epgChannelId      = epgChannelId;
		m_epgChannelName    = epgChannelName;
		m_type |= TYPE_COMBINED_GUIDE;
		m_originalNetworkId = originalNetworkId;
		m_transportStreamId = transportStreamId;
		m_sourceId          = sourceId;
		m_programId         = programId;
	}
	
	
	// For internal use.
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Stream version 7 is written first, and readObject rejects any other value.
		out.writeLong(7);
		out.writeInt(m_type);
		
		out.writeObject(m_epgChannelId);
		out.writeObject(m_epgChannelName);
		out.writeObject(m_setting);
		out.writeLong(m_loadTime);

		out.writeInt(m_originalNetworkId);
		out.writeInt(m_transportStreamId);
		out.writeInt(m_sourceId);
		out.writeInt(m_programId);
		
		// The summary is written so that a deserialized channel can answer size and time queries
		// without reading its file.
		out.writeInt(m_itemsSize);
		out.writeLong(m_itemsMinStartTime);
		out.writeLong(m_itemsMinStopTime);
		out.writeLong(m_itemsMaxStartTime);
		out.writeLong(m_itemsMaxStopTime);
	}
	
	
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
	{
		long version = in.readLong();
		
		if (version == 7)
		{
			m_type     = in.readInt();
			
			m_epgChannelId      = (String)in.readObject();
			m_epgChannelName    = (String)in.readObject();
			m_setting   = (String)in.readObject();
			m_loadTime  = in.readLong();
			
			m_originalNetworkId = in.readInt();
			m_transportStreamId = in.readInt();
			m_sourceId          = in.readInt();
			m_programId         = in.readInt();
			
			m_itemsSize         = in.readInt();
			m_itemsMinStartTime = in.readLong();
			m_itemsMinStopTime  = in.readLong();
			m_itemsMaxStartTime = in.readLong();
			m_itemsMaxStopTime  = in.readLong();
			
			// Null marks the channel as unloaded, so the first getItems() reads the save file. The
			// channel joins m_loadedList only at that point.
			m_items = null;
		}
		else
			throw new ClassNotFoundException("Unknown GuideChannel version: " + version);
	}
	
	
	private static String formatFilename(String filename)
	{
		filename = filename.trim();
		CharSequence[] oldSequence = new CharSequence[] {"]",  "\\", "/",  ":",  "*",  "?",  "\"", "<",  ">",  "|"};
		CharSequence[] newSequence = new CharSequence[] {"]]", "]!", "]@", "]#", "]$", "]%", "]^", "]&", "](", "])"};
		for (int i = 0; i < oldSequence.length; i++)
			filename = filename.replace(oldSequence[i], newSequence[i]);
		
		return filename;
	}
	
	
	private String getSaveFile()
	{
		// The escaped channel id plus ".sof", under the "epgStor" folder of
		// DataStore.m_saveFolderData, so renaming the id changes the file.
		return DataStore.m_saveFolderData + "epgStor" + File.separator + formatFilename(m_epgChannelId) + ".sof";
	}
	
	
	// Must be called in a synchronized block and checked if not already loaded.
	private void load()
	{
		// Limit the number of channels kept loaded in memory; the oldest is saved, which unloads it.
		if (m_loadedList.size() > 500)
			m_loadedList.peekFirst().save();
		
		// Appending at the tail keeps the earliest-loaded channel at the head for peekFirst(). The
		// class lock is reentrant, so the nested save() can take it again; the list can reach 501
		// entries after this append.
		m_loadedList.addLast(this);
		
		// A cached size of zero means save() deleted or never wrote the file, so the read is
		// skipped.
		if (m_itemsSize <= 0)
		{
			m_items = new TreeMap<Long,GuideItem>();
			return;
		}
		
		try (FileInputStream fis = new FileInputStream(getSaveFile()))
		{
			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
			// The file holds the TreeMap that save() wrote with writeObject.
			m_items = (TreeMap<Long,GuideItem>)ois.readObject();
			ois.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A missing or unreadable file leaves the channel loaded but empty, so the callers of
			// load() check for an empty map before they read its ends.
			DVScheduler.log("EPG: error reading " + getSaveFile() + ", the channel is empty: " + e);
			m_items = new TreeMap<Long,GuideItem>();
		}
	}
	
	
	// Must be called in a synchronized block and checked if already loaded.
	private void unload()
	{
		// Unloaded already: the cached summary is still current.
		if (m_items == null)
			return;
		
		// The getLoaded* helpers need a non-empty map, hence the separate empty branch with the
		// sentinels.
		if (m_items.isEmpty())
		{
			m_itemsSize         = 0;
			m_itemsMinStartTime = Long.MAX_VALUE;
			m_itemsMinStopTime  = Long.MAX_VALUE;
			m_itemsMaxStartTime = Long.MIN_VALUE;
			m_itemsMaxStopTime  = Long.MIN_VALUE;
		}
		else
		{
			// The summary is taken from the map's ends before the map is dropped, because unloaded
			// queries read only these fields.
			m_itemsSize         = m_items.size();
			m_itemsMinStartTime = getLoadedMinStartTime();
			m_itemsMinStopTime  = getLoadedMinStopTime();
			m_itemsMaxStartTime = getLoadedMaxStartTime();
			m_itemsMaxStopTime  = getLoadedMaxStopTime();
		}
		
		m_items = null;
	}
	
	
	public void save()
	{
		synchronized(EpgChannel.class)
		{
			// The lock is reentrant, so load() can call this while it already holds it.
			if (m_items == null) // Not loaded, so not changed.
				return;
			
			try
			{
				// An empty map deletes the file instead of writing it, which matches load()
				// skipping the read when m_itemsSize is 0.
				if (m_items.isEmpty())
				{
					File file = new File(getSaveFile());
					if (file.exists())
						file.delete();
				}
				else
				{
					try (FileOutputStream fos = new FileOutputStream(getSaveFile()))
					{
						ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
						oos.writeObject(m_items);
						oos.close();
					}
				}
			}
			catch (Exception e)
			{
				// A failed write is only printed; the channel is still removed from the list and
				// unloaded below.
				e.printStackTrace();
			}
			
			// load() appended this channel, wherever later loads have put it since.
			m_loadedList.remove(this);
			
			// The summary is computed from the map before unload() sets it to null.
			unload();
		}
	}
	
	
	public void clear()
	{
		synchronized(EpgChannel.class)
		{
			// Unloaded: only the cache is reset and the file stays. load() then skips it because
			// m_itemsSize is 0, and a later save() of the empty map deletes it.
			if (m_items == null) // Not loaded.
			{
				m_itemsSize         = 0;
				m_itemsMinStartTime = Long.MAX_VALUE;
				m_itemsMinStopTime  = Long.MAX_VALUE;
				m_itemsMaxStartTime = Long.MIN_VALUE;
				m_itemsMaxStopTime  = Long.MIN_VALUE;
			}
			else
				m_items.clear();
		}
	}
	
	
	// Loads the items from file if not loaded.
	private SortedMap<Long,GuideItem> getItems()
	{
		synchronized(EpgChannel.class)
		{
			// The returned map is the live one, so callers such as add() change the channel's
			// items directly.
			if (m_items == null)
				load();
			
			return m_items;
		}
	}
	
	
	public String getEpgChannelId()
	{
		return m_epgChannelId;
	}
	
	
	public void setEpgChannelId(String epgChannelId)
	{
		m_epgChannelId = epgChannelId;
	}
	
	
	public void renameEpgChannelId(String newEpgChannelId)
	{
		// The channel must be loaded before the id changes; otherwise load() would look for the
		// file under the new name.
		getItems(); // Make sure loaded.
		
		File file = new File(getSaveFile());
		if (file.exists())
			file.delete();
		
		// The old file was deleted above, so save() writes the items only under the new id and
		// then unloads.
		setEpgChannelId(newEpgChannelId);
		
		save(); // Save with the new id.
	}
	
	
	public String getEpgChannelName()
	{
		return m_epgChannelName;
	}
	
	
	public int getOriginalNetworkId()
	{
		return m_originalNetworkId;
	}
	
	
	public int getTransportStreamId()
	{
		return m_transportStreamId;
	}
	
	
	public int getSourceId()
	{
		return m_sourceId;
	}
	
	
	public int getProgramId()
	{
		return m_programId;
	}


	public void setOriginalNetworkId(int originalNetworkId)
	{
		m_originalNetworkId = originalNetworkId;
	}


	public void setTransportStreamId(int transportStreamId)
	{
		m_transportStreamId = transportStreamId;
	}


	public void setSourceId(int sourceId)
	{
		m_sourceId = sourceId;
	}


	public void setProgramId(int programId)
	{
		m_programId = programId;
	}


	public void setEpgChannelName(String epgChannelName)
	{
		m_epgChannelName = epgChannelName;
	}
	
	
	public void setChannelSetting(String setting)
	{
		m_setting = setting;
	}
	
	
	public void add(GuideItem guideItem)
	{
		// Keyed by start time in milliseconds, so an item with the same start replaces the
		// existing one.
		getItems().put(guideItem.getStart().getTime(), guideItem);
	}
	
	
	public void add_CombinedEpg(GuideItem guideItem, String setting)
	{
		getItems().put(guideItem.getStart().getTime(), guideItem);
		// An empty setting keeps the current one.
		if (!setting.isEmpty())
			m_setting = setting;
	}


	public void add_CombinedEpg(EpgChannel epgChannel, String setting)
	{
		// Loads the other channel too; on equal start times its items replace this channel's.
		getItems().putAll(epgChannel.getItems());
		if (!setting.isEmpty())
			m_setting = setting;
	}


	public void addOldItems(EpgChannel epgChannel)
	{
		// Long.MAX_VALUE when this channel is empty, so every item of the other channel is then
		// added.
		long beforeTime = getMinStartTime();
		
		SortedMap<Long,GuideItem> items = epgChannel.getItems();
		for (GuideItem guideItem : items.values())
		{
			// Only items ending at or before the current first start.
			if (guideItem.getStop().getTime() > beforeTime)
				break;
			
			// Items come in start order, and the loop stops at the first one ending after
			// beforeTime. With a first start of 10:00, items 08:00-09:00 and 09:00-10:00 are added
			// and the loop stops at 09:30-10:30.
			add(guideItem);
		}
	}


	public void replaceStartToStart(GuideItem guideItem)
	{
		// Removes items whose start lies in [start, stop) of the new item before adding it.
		removeItemsStartToStart(guideItem.getStart().getTime(), guideItem.getStop().getTime());
		
		add(guideItem);
	}
	
	
	public void replaceStopToStart(GuideItem guideItem)
	{
		// Also removes the earlier item still running at the new item's start.
		removeItemsStopToStart(guideItem.getStart().getTime(), guideItem.getStop().getTime());
		
		add(guideItem);
	}


	public void replaceStartToStart_CombinedGuide(GuideItem guideItem, String setting)
	{
		replaceStartToStart(guideItem);
		
		// The setting is taken only when the new item became the last-starting item. The map is
		// non-empty after add(), so lastKey() does not throw.
		if ((!setting.isEmpty()) && (getItems().lastKey().longValue() == guideItem.getStart().getTime()))
			m_setting = setting;
	}


	public void replaceStopToStart_CombinedGuide(GuideItem guideItem, String setting)
	{
		replaceStopToStart(guideItem);
		
		if ((!setting.isEmpty()) && (getItems().lastKey().longValue() == guideItem.getStart().getTime()))
			m_setting = setting;
	}
	
	
	public int size()
	{
		synchronized(EpgChannel.class)
		{
			// While unloaded, the cached count stands in for the map.
			if (m_items != null)
				return m_items.size();
			else
				return m_itemsSize;
		}
	}
	
	
	public boolean isEmpty()
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null)
				return m_items.isEmpty();
			else
				return (m_itemsSize <= 0);
		}
	}
	
	
	public boolean isEmptyFutureEvents(long time)
	{
		synchronized(EpgChannel.class)
		{
			if (isEmpty())
				return true;
			
			// Uses the stop of the last-starting item, as does the cached m_itemsMaxStopTime.
			if (m_items != null) // Loaded?
				return (getLoadedMaxStopTime() < time);
			else
				return (m_itemsMaxStopTime < time);
		}
	}
	

	public String getSetting()
	{
		// Combined guides report the constant, while getDemodulatorSetting() always returns the
		// stored value.
		if (isCombinedGuide())
			return COMBINED_GUIDE;
		else
			return m_setting;
	}
	
	
	public String getDemodulatorSetting()
	{
		return m_setting;
	}
	
	
	public GuideItem getItem(String itemStart)
	{
		// The string holds the start in milliseconds; a non-numeric value throws
		// NumberFormatException.
		return getItem(Long.parseLong(itemStart));
	}
	
	
	public GuideItem getItem(long itemStart)
	{
		return getItems().get(itemStart);
	}
	
	
	public GuideItem getEmptyItem(String previousItemStart, String itemStart)
	{
		return getEmptyItem(Long.parseLong(previousItemStart), Long.parseLong(itemStart));
	}
	
	
	/**
	 * Builds a gap item from the previous item's stop to this item's start, and returns null when
	 * no item starts at itemStart.
	 */
	public GuideItem getEmptyItem(long previousItemStart, long itemStart)
	{
		SortedMap<Long,GuideItem> items = getItems();
		GuideItem guideItem = items.get(itemStart);
		if (guideItem == null)
			return null;
		
		GuideItem previousItem = items.get(previousItemStart);
		Date prevTime;
		if (previousItem == null)
		{
			// With no item at previousItemStart, the gap starts at 06:00 on the item's day in the
			// default time zone; an item starting at 07:30 gives the gap 06:00-07:30.
			Calendar cal = Calendar.getInstance();
			cal.setTime(guideItem.getStart());
			cal.set(Calendar.HOUR_OF_DAY, 6);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			prevTime = cal.getTime();
		}
		else
			prevTime = previousItem.getStop();
		
		GuideItem emptyItem = new GuideItem();
		emptyItem.setStart(prevTime);
		emptyItem.setStop(guideItem.getStart());
		return emptyItem;
	}
	
	
	public GuideItem[] getItemsAsArray()
	{
		return getItems().values().toArray(new GuideItem[0]);
	}
	
	
	public GuideItem[] getItems(Date minStart, Date maxStart)
	{
		return getItems(minStart.getTime(), maxStart.getTime());
	}
	
	
	public GuideItem[] getItems(long minStart, long maxStart)
	{
		// subMap includes minStart and excludes maxStart, and TreeMap throws
		// IllegalArgumentException when minStart > maxStart.
		SortedMap<Long,GuideItem> subItems = getItems().subMap(minStart, maxStart);
		return subItems.values().toArray(new GuideItem[0]);
	}
	
	
	public GuideItem[] getItemsInc(Date minStart, Date maxStart)
	{
		return getItemsInc(minStart.getTime(), maxStart.getTime());
	}
	
	
	/**
	 * Overlap rather than start-range selection, so a full scan is needed: items that start before
	 * minStart can still be running.
	 */
	public GuideItem[] getItemsInc(long minStart, long maxStart)
	{
		LinkedList<GuideItem> subItems = new LinkedList<GuideItem>();
		
		for (GuideItem guideItem : getItems().values())
		{
			// Include if stop > minStart + 5 sec.
			if ((guideItem.getStop().getTime() > (minStart + 5000)) && (guideItem.getStart().getTime() < maxStart))
				subItems.add(guideItem);
		}
		
		return subItems.toArray(new GuideItem[0]);
	}
	
	
	public GuideItem[] getItems(String name)
	{
		LinkedList<GuideItem> result = new LinkedList<GuideItem>();
		
		for (GuideItem guideItem : getItems().values())
		{
			// Exact, case-sensitive match.
			if (name.equals(guideItem.getName()))
				result.add(guideItem);
		}
		
		return result.toArray(new GuideItem[0]);
	}
	
	
	public void getFirstLetters(Collection<String> firstLetters)
	{
		for (GuideItem guideItem : getItems().values())
		{
			// An empty name throws StringIndexOutOfBoundsException from substring.
			firstLetters.add(guideItem.getName().substring(0, 1).toUpperCase());
		}
	}
	
	
	public void getNamesStartingWith(String startsWith, Collection<String> names)
	{
		for (GuideItem guideItem : getItems().values())
		{
			String itemName = guideItem.getName();
			// Compared case-insensitively, but names are added as stored; duplicates depend on the
			// collection passed in.
			if (itemName.toUpperCase().startsWith(startsWith.toUpperCase()))
				names.add(itemName);
		}
	}
	
	
	public void getNames(Collection<String> names)
	{
		for (GuideItem guideItem : getItems().values())
			names.add(guideItem.getName());
	}
	
	
	// Must be run in synced call block.
	private long getLoadedMinStartTime()
	{
		// firstKey() throws NoSuchElementException on an empty map, so the public wrappers check
		// isEmpty() first.
		return m_items.firstKey();
	}
	
	
	public long getMinStartTime()
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
				return m_items.isEmpty() ? Long.MAX_VALUE : getLoadedMinStartTime();
			else
				return m_itemsMinStartTime;
		}
	}
	
	
	// Must be run in synced call block.
	private long getLoadedMinStopTime()
	{
		// The stop of the first-starting item, not necessarily the smallest stop in the map.
		return m_items.firstEntry().getValue().getStop().getTime();
	}
	
	
	public long getMinStopTime()
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
				return m_items.isEmpty() ? Long.MAX_VALUE : getLoadedMinStopTime();
			else
				return m_itemsMinStopTime;
		}
	}


	// Must be run in synced call block.
	private long getLoadedMaxStartTime()
	{
		return m_items.lastKey();
	}
	
	
	public long getMaxStartTime()
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
				return m_items.isEmpty() ? Long.MIN_VALUE : getLoadedMaxStartTime();
			else
				return m_itemsMaxStartTime;
		}
	}
	
	
	// Must be run in synced call block.
	private long getLoadedMaxStopTime()
	{
		// The stop of the last-starting item, not necessarily the largest stop.
		return m_items.lastEntry().getValue().getStop().getTime();
	}
	
	
	public long getMaxStopTime()
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
				return m_items.isEmpty() ? Long.MIN_VALUE : getLoadedMaxStopTime();
			else
				return m_itemsMaxStopTime;
		}
	}
	

	// For storing load time for EPG.
	public void setLoadTime()
	{
		// Current wall-clock time in milliseconds.
		m_loadTime = new Date().getTime();
	}
	
	
	public void setLoadTime(long loadTime)
	{
		m_loadTime = loadTime;
	}
	
	
	public long getLoadTime()
	{
		return m_loadTime;
	}
	
	
	/**
	 * Removes items starting before beforeTime; headMap excludes beforeTime itself. With items at
	 * 08:00, 09:00 and 10:00 and beforeTime 09:30, the first two go even if the 09:00 item is
	 * still running.
	 */
	public void removeOldItems(long beforeTime)
	{
		synchronized(EpgChannel.class)
		{
			if (m_items == null) // Not loaded.
			{
				if (m_itemsSize <= 0)
					return;
				
				// The file is read only when the cache shows an item starting before beforeTime.
				if (m_itemsMinStartTime < beforeTime)
				{
					load();
					if (m_items.isEmpty()) // The save file could not be read.
						return;
					// When the last-starting item ended before beforeTime, the whole map is
					// cleared.
					if (getLoadedMaxStopTime() < beforeTime)
						m_items.clear();
					else
						m_items.headMap(beforeTime).clear();
				}
			}
			else
			{
				if (m_items.isEmpty())
					return;
				
				if (getLoadedMinStartTime() < beforeTime)
				{
					if (getLoadedMaxStopTime() < beforeTime)
						m_items.clear();
					else
						m_items.headMap(beforeTime).clear();
				}
			}
		}
	}
	
	
	/**
	 * Acts only when nothing is left or everything ended before beforeTime; otherwise the items
	 * and file are unchanged.
	 */
	public void removeOldItemsAndDeleteFile(long beforeTime)
	{
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
			{
				if (m_items.isEmpty())
				{
					File file = new File(getSaveFile());
					if (file.exists())
						file.delete();
				}
				else if (getLoadedMaxStopTime() < beforeTime)
				{
					m_items.clear();
					File file = new File(getSaveFile());
					if (file.exists())
						file.delete();
				}
			}
			else
			{
				if (m_itemsSize <= 0)
				{
					// Unloaded: resetting the cache empties the channel without reading the file.
					m_itemsMinStartTime = Long.MAX_VALUE;
					m_itemsMinStopTime  = Long.MAX_VALUE;
					m_itemsMaxStartTime = Long.MIN_VALUE;
					m_itemsMaxStopTime  = Long.MIN_VALUE;
					
					File file = new File(getSaveFile());
					if (file.exists())
						file.delete();
				}
				else if (m_itemsMaxStopTime < beforeTime) // Then is emptied as all are before.
				{
					m_itemsSize         = 0;
					m_itemsMinStartTime = Long.MAX_VALUE;
					m_itemsMinStopTime  = Long.MAX_VALUE;
					m_itemsMaxStartTime = Long.MIN_VALUE;
					m_itemsMaxStopTime  = Long.MIN_VALUE;
					
					File file = new File(getSaveFile());
					if (file.exists())
						file.delete();
				}
			}
		}
	}
	
	
	// Must be empty after the call.
	public void removeAllItemsAndDeleteFile()
	{
		// An unloaded channel is emptied through its cache alone, so the file is never read.
		synchronized(EpgChannel.class)
		{
			if (m_items != null) // Loaded?
			{
				m_items.clear();
				
				File file = new File(getSaveFile());
				if (file.exists())
					file.delete();
			}
			else
			{
				m_itemsSize         = 0;
				m_itemsMinStartTime = Long.MAX_VALUE;
				m_itemsMinStopTime  = Long.MAX_VALUE;
				m_itemsMaxStartTime = Long.MIN_VALUE;
				m_itemsMaxStopTime  = Long.MIN_VALUE;
				
				File file = new File(getSaveFile());
				if (file.exists())
					file.delete();
			}
		}
	}
	
	
	// Removes items starting at or after the time, and the last remaining item if it runs past the time.
	public void removeNewItems(long afterTime)
	{
		// With items 08:00-09:00, 09:00-10:00 and 10:00-11:00 and afterTime 09:30, tailMap removes
		// the 10:00 item, then the 09:00 item goes because it stops at 10:00; only the 08:00 item
		// remains.
		synchronized(EpgChannel.class)
		{
			if (m_items == null) // Not loaded.
			{
				if (m_itemsSize <= 0)
					return;
				
				// The items must be in memory because the removal depends on individual stop
				// times.
				load();
				if (m_items.isEmpty()) // The save file could not be read.
					return;
				if (getLoadedMinStartTime() >= afterTime)
					m_items.clear();
				else
				{
					m_items.tailMap(afterTime).clear();
					if ((!m_items.isEmpty()) && (m_items.lastEntry().getValue().getStop().getTime() > afterTime))
						m_items.remove(m_items.lastKey());
				}
			}
			else
			{
				if (m_items.isEmpty())
					return;
				
				if (getLoadedMinStartTime() >= afterTime)
					m_items.clear();
				else
				{
					m_items.tailMap(afterTime).clear();
					if ((!m_items.isEmpty()) && (m_items.lastEntry().getValue().getStop().getTime() > afterTime))
						m_items.remove(m_items.lastKey());
				}
			}
		}
	}
	
	
	/**
	 * Removes items starting within [startTime, endTime), plus the earlier item that is
	 * still running at startTime.
	 */
	public void removeItemsStopToStart(long startTime, long endTime)
	{
		synchronized(EpgChannel.class)
		{
			if (m_items == null) // Not loaded.
			{
				if (m_itemsSize <= 0)
					return;
				
				load();
				if (m_items.isEmpty()) // The save file could not be read.
					return;
				// Shortcut: every item starts before endTime and the first one stops after
				// startTime, so the whole map is cleared.
				if ((getLoadedMinStopTime() > startTime) && (getLoadedMaxStartTime() < endTime))
					m_items.clear();
				else
				{
					// With items 08:00-09:00, 09:00-10:00 and 10:00-11:00 and the range
					// 09:30-10:30, the 10:00 item is cleared here, and the 09:00 item goes below
					// because it runs past 09:30.
					m_items.subMap(startTime, endTime).clear();
					// The floor entry starts before startTime now that the range is
					// cleared.
					Map.Entry<Long,GuideItem> floorEntry = m_items.floorEntry(startTime);
					if ((floorEntry != null) && (floorEntry.getValue().getStop().getTime() > startTime))
						m_items.remove(floorEntry.getKey());
				}
			}
			else
			{
				if (m_items.isEmpty())
					return;
				
				if ((getLoadedMinStopTime() > startTime) && (getLoadedMaxStartTime() < endTime))
					m_items.clear();
				else
				{
					m_items.subMap(startTime, endTime).clear();
					Map.Entry<Long, GuideItem> floorEntry = m_items.floorEntry(startTime);
					if ((floorEntry != null) && (floorEntry.getValue().getStop().getTime() > startTime))
						m_items.remove(floorEntry.getKey());
				}
			}
		}
	}
	
	
	/**
	 * Removes items whose start lies in [startTime, endTime), leaving earlier overlapping items in
	 * place.
	 */
	public void removeItemsStartToStart(long startTime, long endTime)
	{
		synchronized(EpgChannel.class)
		{
			if (m_items == null) // Not loaded.
			{
				if (m_itemsSize <= 0)
					return;
				
				load();
				if (m_items.isEmpty()) // The save file could not be read.
					return;
				// The shortcut needs the first start strictly after startTime; an item starting
				// exactly at startTime is handled by subMap, which includes startTime.
				if ((getLoadedMinStartTime() > startTime) && (getLoadedMaxStartTime() < endTime))
					m_items.clear();
				else
					m_items.subMap(startTime, endTime).clear();
			}
			else
			{
				if (m_items.isEmpty())
					return;
				
				if ((getLoadedMinStartTime() > startTime) && (getLoadedMaxStartTime() < endTime))
					m_items.clear();
				else 
					m_items.subMap(startTime, endTime).clear();
			}
		}
	}
	
	
	public void clearAutoAddMatched()
	{
		// Loads the channel and calls clearFavoriteFlaggers on each item in start order.
		for (GuideItem guideItem : getItems().values())
			guideItem.clearFavoriteFlaggers();
	}
	
	
	public void setToUpperCase()
	{
		for (GuideItem guideItem : getItems().values())
			guideItem.setNameToUpperCase();
	}
	
	
	public void setToLowerCase()
	{
		for (GuideItem guideItem : getItems().values())
			guideItem.setNameToLowerCase();
	}
	
	
	public void setToTitleCase()
	{
		for (GuideItem guideItem : getItems().values())
			guideItem.setNameToTitleCase();
	}
	
	
	public void getCategories(Collection<String> result)
	{
		for (GuideItem guideItem : getItems().values())
		{
			Vector<String> itemCategories = guideItem.getCategories();
			
			// Items with null categories are skipped; duplicates depend on the collection passed
			// in.
			if(itemCategories != null)
				result.addAll(itemCategories);
		}
	}
	
	
	// Matches on program id when present on the same demodulator setting, otherwise on network, transport stream and program or source ids.
	public boolean isGuideForChannel(Channel channel)
	{
		int programId = channel.getProgramId();
		// When this tier applies, only the program id decides, even if it differs, and there is no
		// fallback to the tiers below.
		if ((programId >= 0) && isChannelPresent() && m_setting.equals(channel.getSimilarDemodulatorSettingForFilename()))
			return (programId == m_programId);
		
		int originalNetworkId = channel.getOriginalNetworkId();
		int transportStreamId = channel.getTransportStreamId();
		// All three ids of the channel must be set, and all three must match.
		if ((originalNetworkId >= 0) && (transportStreamId >= 0) && (programId >= 0))
			return (originalNetworkId == m_originalNetworkId) && (transportStreamId == m_transportStreamId) && (programId == m_programId);
		
		int sourceId = channel.getSourceId();
		// Fallback on transport stream and source id; a channel with neither tier's ids set never
		// matches.
		if ((transportStreamId >= 0) && (sourceId >= 0))
			return (transportStreamId == m_transportStreamId) && (sourceId == m_sourceId);
		else
			return false;
	}
	
	
	public static boolean isCombinedGuide(String setting)
	{
		// Prefix match, so a setting that continues after "Combined EPG" also counts.
		return setting.startsWith(COMBINED_GUIDE);
	}
	
	
	public boolean isCombinedGuide()
	{
		return ((m_type & TYPE_COMBINED_GUIDE) > 0);
	}
	
	
	public boolean isChannelPresent()
	{
		return ((m_type & TYPE_CHANNEL_PRESENT) > 0);
	}
	
}
