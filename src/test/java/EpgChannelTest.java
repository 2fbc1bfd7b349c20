import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of EpgChannel: one channel's guide items, kept in memory or in its ".sof" file.
 */
class EpgChannelTest
{
	private static final long MINUTE = 60 * 1000L;

	@TempDir
	Path m_tmp;

	/** 20:00 on a fixed day, in the default time zone. */
	private long m_base;

	@BeforeEach
	void dataFolder() throws Exception
	{
		DataStore.setSaveFolder(m_tmp.toString());
		Files.createDirectories(m_tmp.resolve("epgStor"));
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so m_base falls on an exact minute.
		cal.clear();
		cal.set(2030, Calendar.MARCH, 4, 20, 0);
		m_base = cal.getTimeInMillis();
	}

	/** An item from base + startMinutes to base + stopMinutes. */
	private GuideItem item(String name, int startMinutes, int stopMinutes)
	{
		return new GuideItem(name, "", new Date(m_base + startMinutes * MINUTE), new Date(m_base + stopMinutes * MINUTE), new Vector<String>());
	}

	private static List<String> names(GuideItem[] items)
	{
		List<String> names = new ArrayList<String>();
		for (GuideItem item : items)
			names.add(item.getName());
		return names;
	}

	private EpgChannel channelWithEvening()
	{
		EpgChannel channel = new EpgChannel("news.example", "News", "", -2, -2, -2, -2, false);
		// Items are added out of order; the channel returns them by start.
		channel.add(item("Late", 60, 120));
		channel.add(item("Early", 0, 30));
		channel.add(item("Mid", 30, 60));
		return channel;
	}

	@Test
	void guideIsQueriedChangedAndSaved() throws Exception
	{
		EpgChannel channel = channelWithEvening();
		assertEquals(List.of("Early", "Mid", "Late"), names(channel.getItemsAsArray()));
		// by start, the upper end left out
		assertEquals(List.of("Early", "Mid"), names(channel.getItems(m_base, m_base + 60 * MINUTE)));
		// by overlap: an item ending within 5 seconds of the lower end is left out
		assertEquals(List.of("Mid", "Late"), names(channel.getItemsInc(m_base + 30 * MINUTE - 3000, m_base + 60 * MINUTE + 1)));

		// Special, from 15 to 45, overlaps both Early (0-30) and Mid (30-60), and replaces them.
		channel.replaceStopToStart(item("Special", 15, 45));
		assertEquals(List.of("Special", "Late"), names(channel.getItemsAsArray()));

		channel.save();
		File file = m_tmp.resolve("epgStor").resolve("news.example.sof").toFile();
		assertTrue(file.isFile());
		// unloaded: the summary answers, then a query reads the file back
		assertEquals(2, channel.size());
		// Last stop is Late's end, base + 120 minutes.
		assertEquals(m_base + 120 * MINUTE, channel.getMaxStopTime());
		assertEquals(List.of("Special", "Late"), names(channel.getItemsAsArray()));

		// a channel read back from its own serialized form reads its items from the file
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			// Saved before writeObject, so the file holds the items the copy later reads back.
			channel.save();
			out.writeObject(channel);
		}
		EpgChannel copy = (EpgChannel)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("news.example", copy.getEpgChannelId());
		assertEquals(2, copy.size());
		assertEquals(List.of("Special", "Late"), names(copy.getItemsAsArray()));

		// an emptied channel keeps no file
		copy.removeAllItemsAndDeleteFile();
		copy.save();
		assertFalse(file.exists());
		assertTrue(copy.isEmpty());
	}

	@Test
	void replaceStopToStartKeepsItemsOutsideTheNewOne()
	{
		EpgChannel channel = channelWithEvening();
		// an item ending at the new start stays, as does one starting at its stop
		channel.replaceStopToStart(item("Special", 30, 60));
		assertEquals(List.of("Early", "Special", "Late"), names(channel.getItemsAsArray()));
	}

	@Test
	void oldItemsAreTrimmed()
	{
		EpgChannel channel = channelWithEvening();
		// items starting before the time go, even one still running then
		channel.removeOldItems(m_base + 45 * MINUTE);
		assertEquals(List.of("Late"), names(channel.getItemsAsArray()));

		// trimmed the same way when not loaded, and all go once the last has ended
		channel = channelWithEvening();
		channel.save();
		channel.removeOldItems(m_base + 45 * MINUTE);
		assertEquals(List.of("Late"), names(channel.getItemsAsArray()));
		channel.removeOldItems(m_base + 121 * MINUTE);
		assertTrue(channel.isEmpty());
	}

	@Test
	void channelUnloadedToMakeRoomKeepsItsItems()
	{
		// a channel read from its file and changed, then 501 other channels read
		EpgChannel first = channelWithEvening();
		first.save();
		first.add(item("Extra", 120, 150));
		List<EpgChannel> others = new ArrayList<EpgChannel>();
		// 501 more channels are loaded after the first is changed. Extra, added after the save,
		// must still be there when the first is read again.
		for (int i = 0; i < 501; i++)
		{
			others.add(new EpgChannel("c" + i, "C", "", -2, -2, -2, -2, false));
			others.get(i).add(item("Show", 0, 30));
			others.get(i).save();
			others.get(i).getItemsAsArray();
		}

		assertEquals(List.of("Early", "Mid", "Late", "Extra"), names(first.getItemsAsArray()));
		others.forEach(EpgChannel::save);
	}

	@Test
	void channelWhoseFileIsGoneIsChangedAsAnEmptyOne() throws Exception
	{
		EpgChannel channel = channelWithEvening();
		channel.save();
		// With the file gone, the channel is treated as empty, so only Special is left after the
		// merge.
		Files.delete(m_tmp.resolve("epgStor").resolve("news.example.sof"));

		// as a guide load merges an item, then drops the ended ones
		channel.replaceStopToStart(item("Special", 15, 45));
		assertEquals(List.of("Special"), names(channel.getItemsAsArray()));
		channel.save();
		Files.delete(m_tmp.resolve("epgStor").resolve("news.example.sof"));
		channel.removeOldItems(m_base + 45 * MINUTE);
		assertTrue(channel.isEmpty());
	}

	@Test
	void emptyItemFillsTheGapBeforeAnItem()
	{
		EpgChannel channel = channelWithEvening();
		// Early starts before base + 1 minute and goes; Mid and Late remain.
		channel.removeOldItems(m_base + MINUTE);
		channel.add(item("Gap before", -120, -90));

		// The gap runs from Gap before's stop at -90 minutes to the requested stop at +30 minutes.
		GuideItem gap = channel.getEmptyItem(m_base - 120 * MINUTE, m_base + 30 * MINUTE);
		assertEquals(m_base - 90 * MINUTE, gap.getStart().getTime());
		assertEquals(m_base + 30 * MINUTE, gap.getStop().getTime());

		// with no item before it, the gap starts at 06:00 that day
		gap = channel.getEmptyItem(0, m_base - 120 * MINUTE);
		// 20:00 minus 14 hours is 06:00 on the same day.
		assertEquals(m_base - 14 * 60 * MINUTE, gap.getStart().getTime());
		assertEquals(m_base - 120 * MINUTE, gap.getStop().getTime());

		assertNull(channel.getEmptyItem(0, m_base + 5 * MINUTE));
	}

	@Test
	void guideMatchesChannelOnProgramIdOrNetworkIds()
	{
		Channel channel = new Channel("News", 522000, 8, 101);
		channel.setOriginalNetworkId(8468);
		channel.setTransportStreamId(4097);
		String setting = channel.getSimilarDemodulatorSettingForFilename();

		// a guide for a present channel on the same setting matches on the program id alone
		assertTrue(new EpgChannel("a", "A", setting, -2, -2, -2, 101, true).isGuideForChannel(channel));
		// The settings match, but program id 102 is not 101, so the network ids do not save it.
		assertFalse(new EpgChannel("a", "A", setting, 8468, 4097, -2, 102, true).isGuideForChannel(channel));

		// otherwise the network, transport stream and program ids must all match
		assertTrue(new EpgChannel("b", "B", 8468, 4097, -2, 101).isGuideForChannel(channel));
		assertFalse(new EpgChannel("b", "B", 8468, 4098, -2, 101).isGuideForChannel(channel));
		assertFalse(new EpgChannel("b", "B", "other setting", -2, -2, -2, 101, true).isGuideForChannel(channel));

		// without a program id: transport stream and source ids
		Channel atsc = new Channel("Local", 0, 0, -1);
		atsc.setTransportStreamId(4097);
		atsc.setSourceId(3);
		assertTrue(new EpgChannel("c", "C", -2, 4097, 3, -2).isGuideForChannel(atsc));
		assertFalse(new EpgChannel("c", "C", -2, 4097, 4, -2).isGuideForChannel(atsc));
		assertFalse(new EpgChannel("d", "D", -2, -2, -2, -2).isGuideForChannel(new Channel("Bare")));
	}
}
