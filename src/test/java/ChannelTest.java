/*
 * Checks that a Channel survives a write through getXML followed by a read back by DataStore from
 * channels.xml. It also checks that defaultchannel entries fill the fields a channel lacks, and
 * the validity rule for custom pid selection. Every store-based test writes channels.xml into the
 * temporary folder and points DataStore at that folder before asking for the instance.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ChannelTest {

	@TempDir
	Path m_folder;

	/**
	 * The file is written before setSaveFolder and getInstance, so the returned store sees these
	 * channels; callers pass bare channel elements, and this method wraps them in the root.
	 */
	private DataStore store(String channels) throws Exception {
		Files.writeString(m_folder.resolve("channels.xml"), "<channels>" + channels + "</channels>");
		DataStore.setSaveFolder(m_folder.toString());
		return DataStore.getInstance();
	}

	@Test
	void channelWrittenByGetXmlIsReadBackByTheStore() throws Exception {
		Channel channel = new Channel("News 24");
		channel.setNumber(7);
		channel.setNetworkType(Channel.NETWORK_TYPE_DVBS);
		channel.setFrequency(11954);
		channel.setPolarization("H");
		channel.setLongitude(19.2);
		channel.setLongitudeDirection("EAST");
		channel.setDiseqc("A");
		channel.setWaitDiseqc(1500);
		channel.setProgramId(28106);
		channel.setPmtPid(32);
		channel.setVideoPid(100);
		channel.setAudioPid(101);
		channel.setSelection(Channel.SELECT_CUSTOMPID);
		channel.setUserData("first\r\nsecond");
		channel.setCapturePath("/rec");
		channel.setEpgScan(true);
		channel.setOriginalNetworkId(1);
		channel.setTransportStreamId(1101);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("channel");
		channel.getXML(doc, root, true);
		doc.appendChild(root);
		// The channel is written through a default Transformer to a real file, so the text read
		// back is what a saved file would hold.
		javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
			new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(new File(m_folder.toFile(), "one.xml")));
		String xml = Files.readString(m_folder.resolve("one.xml"));

		// The substring drops the XML declaration the transformer puts before the channel element,
		// since store wraps its argument inside a channels root.
		Channel read = store(xml.substring(xml.indexOf("<channel"))).getChannel("News 24");

		assertNotNull(read);
		assertEquals(7, read.getNumber());
		assertEquals(Channel.NETWORK_TYPE_DVBS, read.getNetworkType());
		// The tuning fields are compared through the two channels' combined setting strings rather
		// than one by one.
		assertEquals(channel.getSimilarDemodulatorSetting(), read.getSimilarDemodulatorSetting());
		assertEquals(1500, read.getWaitDiseqc());
		// No pcr pid was set on the channel, and the expected text for $pid ends in pcr(-1) after
		// the custom pid string.
		assertEquals("pid(" + channel.getCustomPidString(false) + ",pcr(-1))", read.replaceKeywords("$pid"));
		// The CR LF in the user data comes back as a single line feed.
		assertEquals("first\nsecond", read.getUserData());
		assertEquals("/rec", read.getCapturePath());
		assertTrue(read.isEpgScan());
		assertEquals(1101, read.getTransportStreamId());
	}

	@Test
	void defaultsChainFillsWhatTheChannelLacks() throws Exception {
		// Sat has its own userdata but no waitDiseqc, and SatAt19 matches its DVB-S position at
		// 19.2 with a west flag of 0. Sat2 at 13.0 matches only the plain DVB-S default, which
		// gives it 700.
		DataStore store = store(
			"<channel name='Sat'><networktype>DVB-S</networktype><longitude>19.2</longitude><westlongitude>0</westlongitude><userdata>own</userdata></channel>"
			+ "<channel name='Sat2'><networktype>DVB-S</networktype><longitude>13.0</longitude><westlongitude>0</westlongitude></channel>"
			+ "<defaultchannel name='Any'><userdata>a1\na2\na3</userdata></defaultchannel>"
			+ "<defaultchannel name='SatAt19'><networktype>DVB-S</networktype><longitude>19.2</longitude><westlongitude>0</westlongitude><waitDiseqc>900</waitDiseqc><userdata>s1\ns2</userdata></defaultchannel>"
			+ "<defaultchannel name='Sat'><networktype>DVB-S</networktype><waitDiseqc>700</waitDiseqc></defaultchannel>");

		Channel sat = store.getChannel("Sat");
		assertEquals(900, sat.getWaitDiseqcReal());
		// The userdata lines are filled one by one: own from the channel, s2 from SatAt19 and a3
		// from Any.
		assertEquals("own s2 a3", sat.replaceKeywords("$userdata01 $userdata02 $userdata03"));
		assertEquals(700, store.getChannel("Sat2").getWaitDiseqcReal());
	}

	@Test
	void missingChannelsFileStillGivesADefaultChannel() throws Exception {
		DataStore.setSaveFolder(m_folder.toString());
		DataStore store = DataStore.getInstance();
		// With no channels.xml in the folder, no channel is found, yet the store is still created.
		assertNull(store.getChannel("One"));
		// The keywords run through the defaults chain, which needs an any-network default.
		assertEquals("x", new Channel("x").replaceKeywords("$channelname"));
	}

	@Test
	void customPidChannelNeedsAPid() {
		Channel channel = new Channel("x");
		channel.setSelection(Channel.SELECT_CUSTOMPID);
		// Custom pid selection with no pid set is invalid; one audio pid is enough to make it
		// valid.
		assertFalse(channel.isDataValid());
		channel.setAudioPid(101);
		assertTrue(channel.isDataValid());
	}
}
