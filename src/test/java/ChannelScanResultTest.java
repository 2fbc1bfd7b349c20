/*
 * Feeds a channel scanner's text output through ChannelScanResult and checks the channels it
 * builds and the two logs it keeps. Each test makes a start channel and has readInput take the
 * bytes. It then calls parseXML, whose return value is the number of channels found, and reads
 * getResult, getLog and getLog2 only after that. The XML between the programs tags mixes attribute
 * and child-element forms, and the tuning fields a program lacks are expected to come from the
 * start channel.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Tests of ChannelScanResult: a channel scan's output turned into channels.
 */
class ChannelScanResultTest
{
	/**
	 * A DVB-C start channel on 506000 with bandwidth 8, QAM64 and symbol rate 6900; these are the
	 * values the found channels are expected to inherit.
	 */
	private static Channel startChannel()
	{
		Channel start = new Channel("Scan start", 506000, 8, -1);
		start.setNetworkType(Channel.NETWORK_TYPE_DVBC);
		start.setModulation("QAM64");
		start.setSymbolRate(6900);
		return start;
	}

	/**
	 * The output is encoded as UTF-8 before reading; readInput's return value is ignored here and
	 * parseXML is left to the caller.
	 */
	private static ChannelScanResult read(Channel start, String output) throws Exception
	{
		ChannelScanResult result = new ChannelScanResult(start);
		result.readInput(new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)));
		return result;
	}

	@Test
	void scanOutputBecomesChannels() throws Exception
	{
		Channel start = startChannel();
		ChannelScanResult result = read(start,
			"Tuning 506000\n\nFound 2 programs\n"
			+ "<programs>\n"
			+ "<program id=\"101\" name=\"News One\" provider=\"Prov\" access=\"FTA\" originalNetworkId=\"8468\" transportStreamId=\"4097\" majorChannelNumber=\"7\" minorChannelNumber=\"2\" frequency=\"522000\">\n"
			+ " <stream pid=\"201\" type=\"Video H264\"/>\n"
			+ " <stream pid=\"202\" type=\"audio ac3\" language=\"eng\"/>\n"
			+ " <stream><id>203</id><type>Teletext</type><pageSubtitle>888</pageSubtitle></stream>\n"
			+ " <stream type=\"Video\"/>\n"
			+ "</program>\n"
			+ "<program><id>102</id><name>Radio Zwei</name><access>CA</access>\n"
			+ " <packet pid=\"301\" type=\"27\" streamType=\"15\"/>\n"
			+ "</program>\n"
			+ "<program name=\"No id\"/>\n"
			+ "</programs>\n"
			+ "Scan finished\n\nBye\n");

		// There are three program elements but 2 channels are expected, because the one named No
		// id has no id and yields no channel.
		assertEquals(2, result.parseXML(null, start));
		Vector<Channel> channels = result.getResult();

		Channel news = channels.get(0);
		assertEquals("News One", news.getName());
		assertEquals(101, news.getProgramId());
		assertEquals("Prov", news.getDemodulatorName());
		assertEquals(Channel.ACCESS_FTA, news.getAccess());
		// The expected 7002 goes with majorChannelNumber 7 and minorChannelNumber 2 in the program
		// element.
		assertEquals(7002, news.getNumber());
		assertEquals(8468, news.getOriginalNetworkId());
		assertEquals(4097, news.getTransportStreamId());
		// its own frequency; the rest of the tuning comes from the start channel
		assertEquals(522000, news.getFrequency());
		assertEquals(8, news.getBandwidth());
		assertEquals("QAM64", news.getModulation());
		assertEquals(6900, news.getSymbolRate());
		assertEquals(Channel.NETWORK_TYPE_DVBC, news.getNetworkType());
		// streams without a pid are dropped; a teletext subtitle stream keeps its page
		assertEquals(3, news.getStreams().size());
		// Each stream is an int array of packet id, type constant and a third value that the log
		// prints as Stream Type; it is -1 here because the element gives no streamType.
		assertArrayEquals(new int[] {201, Channel.TYPE_VIDEO_H264, -1}, news.getStreams().get(0));
		assertArrayEquals(new int[] {202, Channel.TYPE_AUDIO_AC3, -1}, news.getStreams().get(1));
		assertArrayEquals(new int[] {203, Channel.TYPE_TELETEXT, -1, 888}, news.getStreams().get(2));
		// The language sits in the parallel string list, at the same index 1 as the audio stream.
		assertEquals("eng", news.getStreamString().get(1));
		assertEquals(203, news.getTeletextPid());
		assertEquals(888, news.getTeletextSubtitlePage());

		Channel radio = channels.get(1);
		assertEquals("Radio Zwei", radio.getName());
		assertEquals(102, radio.getProgramId());
		assertEquals(Channel.ACCESS_CA, radio.getAccess());
		assertEquals(-2002, radio.getNumber());
		// With no frequency attribute, the radio program keeps the start channel's 506000.
		assertEquals(506000, radio.getFrequency());
		// A packet element's numeric type 27 and streamType 15 are expected as given, not mapped
		// to a type constant.
		assertArrayEquals(new int[] {301, 27, 15}, radio.getStreams().get(0));

		assertTrue(result.getLog().contains("Program Name: News One, ID: 101\nProvider: Prov\nOriginal network ID: 8468\nTransport stream ID: 4097\n"));
		assertTrue(result.getLog().contains("Packet ID: 202, Type: Audio AC3, Stream Type: -1, language: eng\n"));
		assertTrue(result.getLog().contains("Packet ID: 203, Type: Teletext, Stream Type: -1, Subtitle Page: 888\n"));
		// A blank line separates one program's block in the log from the next.
		assertTrue(result.getLog().contains("\n\nProgram Name: Radio Zwei, ID: 102\n"));
		// Lines before the programs block, such as the tuning line, stay out of the log, while
		// lines after it go to the second log with the blank line dropped.
		assertFalse(result.getLog().contains("Tuning"));
		assertEquals("Scan finished\nBye\n", result.getLog2());
	}

	@Test
	void outputWithoutProgramsBlockKeepsNoXml() throws Exception
	{
		ChannelScanResult result = new ChannelScanResult(startChannel());
		// Output with no programs block gives 0 from readInput and leaves the second log empty.
		assertEquals(0, result.readInput(new ByteArrayInputStream("No signal\nScan aborted\n".getBytes(StandardCharsets.UTF_8))));
		assertEquals("", result.getLog2());
	}

	@Test
	void malformedBlockGivesNoChannels() throws Exception
	{
		Channel start = startChannel();
		// The first program is never closed, so the block is not well-formed XML.
		ChannelScanResult unclosed = read(start, "<programs>\n<program id=\"1\" name=\"A\">\n</programs>\n");
		assertEquals(0, unclosed.parseXML(null, start));
		assertTrue(unclosed.getResult().isEmpty());

		// a bad longitude after a good program throws away the whole result
		ChannelScanResult badLongitude = read(start, "<programs>\n<program id=\"1\" name=\"A\"/>\n<program id=\"2\" name=\"B\" longitude=\"east\"/>\n</programs>\n");
		assertEquals(0, badLongitude.parseXML(null, start));
		assertTrue(badLongitude.getResult().isEmpty());
	}
}
