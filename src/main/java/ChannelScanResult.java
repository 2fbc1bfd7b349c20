/*
 * Reads a scan tool's output, parses the program list it contains, and builds the resulting
 * channels. readInput keeps the text from the line containing "<programs" through the line
 * containing "</programs" in a buffer, and sends every later non-empty line to a second log.
 * parseXML then parses either that buffer or a given file, turning each program that has an id
 * into a Channel with its streams. That Channel takes tuning values from the XML and falls back to
 * the channel the scan started from. Channels and the summary log add up over calls; addStream can
 * attach extra streams by program id afterwards.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ChannelScanResult
{
	/**
	 * Filled by readInput and parsed by parseXML when no file is given, so readInput must run
	 * before parseXML(null, ...).
	 */
	private StringBuffer m_xmlData = null;

	/**
	 * Channels pile up across parseXML calls and are only replaced by an empty vector when parsing
	 * fails.
	 */
	private Vector<Channel> m_scanResult = new Vector<Channel>();

	/**
	 * Frequency and bandwidth are taken from the start channel once and passed to each new
	 * Channel's constructor; parseXML then sets both again from the program's attributes or the
	 * start channel.
	 */
	private int m_frequency = 0;

	private int m_bandwidth = 0;

	/**
	 * Readable per-program summary that parseXML appends to, with a blank line between programs.
	 */
	private String m_log = "";

	/**
	 * Non-empty lines the process printed after the closing programs tag.
	 */
	private String m_log2 = "";

	public ChannelScanResult(Channel scanStartChannel)
	{
		m_frequency = scanStartChannel.getFrequency();
		m_bandwidth = scanStartChannel.getBandwidth();
	}

	public String getLog()
	{
		return m_log;
	}

	public String getLog2()
	{
		return m_log2;
	}

	/**
	 * Returns the length of the captured XML text, which is 0 when no line contained "<programs".
	 */
	public int readInput(InputStream processOutput)
		throws Exception
	{
		boolean bFoundXmlData = false;
		BufferedReader r = new BufferedReader(new InputStreamReader(processOutput, "UTF-8"));
		String s = r.readLine();
		m_xmlData = new StringBuffer();
		while (s != null)
		{
			// Blank lines are dropped everywhere, both from the XML buffer and from both logs.
			if (s.length() > 0)
			{
				// Lines before the opening tag are still logged below but never buffered; the tag
				// line itself is buffered because the flag is set before the append.
				if (!bFoundXmlData)
				{
					// first line of the xml data
					if (s.contains("<programs"))
						bFoundXmlData = true;
				}

				if (bFoundXmlData)
				{
					m_xmlData.append(s + "\n");
				}

				DVScheduler.log(s);

				// last line of the xml data
				if (s.contains("</programs"))
				{
					// Stopping here leaves the reader just past the closing tag, so the loop below
					// takes up exactly the output after the XML.
					break;
				}
			}

			s = r.readLine();
		}

		// The rest of the output goes to the second log
		s = r.readLine();
		// If the stream ended before a closing tag, readLine keeps returning null and this loop
		// does nothing.
		while (s != null)
		{
			if (s.length() > 0)
			{
				m_log2 += s + "\n";
			}
			s = r.readLine();
		}

		return m_xmlData.length();
	}

	/**
	 * Maps the scan tool's type text, ignoring case, to a Channel type constant; plain "Video"
	 * counts as MPG video. Any other text is read as a number, so "27" gives 27, and text that is
	 * not a number gives TYPE_UNKNOWN.
	 */
	private int getStreamType(String packetTypeString)
	{
		// Set to Unknown to begin with
		int packetType = Channel.TYPE_UNKNOWN;

		if (packetTypeString.equalsIgnoreCase("Video MPG"))
			packetType = Channel.TYPE_VIDEO_MPG;
		else if (packetTypeString.equalsIgnoreCase("Video H264"))
			packetType = Channel.TYPE_VIDEO_H264;
		else if (packetTypeString.equalsIgnoreCase("Video AVS"))
			packetType = Channel.TYPE_VIDEO_AVS;
		else if (packetTypeString.equalsIgnoreCase("Video H265"))
			packetType = Channel.TYPE_VIDEO_H265;
		else if (packetTypeString.equalsIgnoreCase("Video"))
			packetType = Channel.TYPE_VIDEO_MPG;
		else if (packetTypeString.equalsIgnoreCase("Audio MPG"))
			packetType = Channel.TYPE_AUDIO_MPG;
		else if (packetTypeString.equalsIgnoreCase("Audio AC3"))
			packetType = Channel.TYPE_AUDIO_AC3;
		else if (packetTypeString.equalsIgnoreCase("Audio AAC"))
			packetType = Channel.TYPE_AUDIO_AAC;
		else if (packetTypeString.equalsIgnoreCase("Audio LATM"))
			packetType = Channel.TYPE_AUDIO_LATM;
		else if (packetTypeString.equalsIgnoreCase("Teletext"))
			packetType = Channel.TYPE_TELETEXT;
		else if (packetTypeString.equalsIgnoreCase("PCR"))
			packetType = Channel.TYPE_PCR;
		else if (packetTypeString.equalsIgnoreCase("PMT"))
			packetType = Channel.TYPE_PMT;
		else if (packetTypeString.equalsIgnoreCase("Subtitle"))
			packetType = Channel.TYPE_SUBTITLE;
		else if (packetTypeString.equalsIgnoreCase("Unknown"))
			packetType = Channel.TYPE_UNKNOWN;
		else
		{
			try
			{
				packetType = Integer.parseInt(packetTypeString);
			}
			catch (Exception ex)
			{
			}
		}

		return packetType;
	}

	/**
	 * Returns -1 for text that is not a number. parseXML's fields start at -2, so -2 means the
	 * value was absent and -1 means it was present but unreadable.
	 */
	private int parseInt(String number)
	{
		int n = -1;

		try
		{
			n = Integer.parseInt(number);
		}
		catch (Exception ex)
		{
		}

		return n;
	}

	private int parseInt(Node node)
	{
		return parseInt(node.getTextContent());
	}

	/**
	 * Returns the number of channels now held, counting those kept from earlier calls, or 0 when
	 * any exception occurs while parsing, including a longitude attribute that is not a number.
	 */
	public int parseXML(File xmlFile, Channel scanStartChannel)
		throws Exception
	{
		String description = "";
		String name = "";
		String id = "";
		String provider = "";
		String access = "";
		try
		{		
			// Begin xml parsing
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc;
			// A null file means the buffer captured by readInput is parsed as UTF-8 bytes.
			if (xmlFile == null)
				doc = docBuilder.parse(new ByteArrayInputStream(m_xmlData.toString().getBytes("UTF-8")));
			else doc = docBuilder.parse(xmlFile);

			NodeList listProgram = doc.getElementsByTagName("program");

			for (int s = 0; s < listProgram.getLength(); s++)
			{
				int originalNetworkId = -2;
				int transportStreamId = -2;
				int sourceId = -2;

				Node programNode = listProgram.item(s);

				// get the element items
				NodeList programNodeList = programNode.getChildNodes();

				// Reset values
				description = "";
				name = "";
				id = "";
				provider = "";
				access = "";

				// Child elements are read first and attributes with the same name afterwards, so
				// an attribute wins. For example, id child "5" with id attribute "7" gives 7.
				for (int p = 0; p < programNodeList.getLength(); p++)
				{
					Node child = programNodeList.item(p);
					if (child.getNodeName().equals("provider"))
						provider = child.getTextContent();
					else if (child.getNodeName().equals("name"))
						name = child.getTextContent();
					else if (child.getNodeName().equals("id"))
						id = child.getTextContent();
					else if (child.getNodeName().equals("originalNetworkId"))
						originalNetworkId = parseInt(child);
					else if (child.getNodeName().equals("transportStreamId"))
						transportStreamId = parseInt(child);
					else if (child.getNodeName().equals("sourceId"))
						sourceId = parseInt(child);
					else if (child.getNodeName().equals("access"))
						access = child.getTextContent();
					else if (child.getNodeName().equals("description"))
						description = child.getTextContent();
				}

				// attributes
				NamedNodeMap programAttrs = programNode.getAttributes();
				Node node = programAttrs.getNamedItem("provider");
				if (node != null)
					provider = node.getTextContent();
				node = programAttrs.getNamedItem("name");
				if (node != null)
					name = node.getTextContent();
				node = programAttrs.getNamedItem("id");
				if (node != null)
					id = node.getTextContent();
				node = programAttrs.getNamedItem("originalNetworkId");
				if (node != null)
					originalNetworkId = parseInt(node);
				node = programAttrs.getNamedItem("transportStreamId");
				if (node != null)
					transportStreamId = parseInt(node);
				node = programAttrs.getNamedItem("sourceId");
				if (node != null)
					sourceId = parseInt(node);
				node = programAttrs.getNamedItem("access");
				if (node != null)
					access = node.getTextContent();

				int majorNumber = -2;
				int minorNumber = -2;
				node = programAttrs.getNamedItem("majorChannelNumber");
				if (node != null)
					majorNumber = parseInt(node);
				node = programAttrs.getNamedItem("minorChannelNumber");
				if (node != null)
					minorNumber = parseInt(node);

				if (!description.isEmpty())
					DVScheduler.log(description);

				if (!m_log.isEmpty())
					m_log += "\n";

				m_log += "Program Name: " + name + ", ID: " + id + "\n";
				if (!provider.isEmpty())
					m_log += "Provider: " + provider + "\n";

				// The check is greater than -2 so an unreadable value, stored as -1, is still
				// logged.
				if (originalNetworkId > -2)
					m_log += "Original network ID: " + originalNetworkId + "\n";
				if (transportStreamId > -2)
					m_log += "Transport stream ID: " + transportStreamId + "\n";
				if (sourceId > -2)
					m_log += "Source ID: " + sourceId + "\n";

				Channel channel = null;
				// A program with no id, as a child or as an attribute, is logged above but
				// produces no channel.
				if (id.length() > 0)
				{
					// A non-numeric id gives program id -1, and the channel is still created.
					int programId = parseInt(id);

					int iAccess;
					// Access is an empty string when absent, which falls to ACCESS_UNKNOWN.
					switch(access)
					{
						case "FTA":
							iAccess = Channel.ACCESS_FTA;
							break;
						case "CA":
							iAccess = Channel.ACCESS_CA;
							break;
						default:
							iAccess = Channel.ACCESS_UNKNOWN;
							break;
					}

					channel = new Channel(name, m_frequency, m_bandwidth, programId);
					channel.setDemodulatorName(provider);
					channel.setAccess(iAccess);
					channel.setOriginalNetworkId(originalNetworkId);
					channel.setTransportStreamId(transportStreamId);
					channel.setSourceId(sourceId);
					// Packs both numbers into one, for example major 7 and minor 2 give 7002. When
					// both are absent this gives -2 * 1000 + -2 = -2002.
					channel.setNumber(majorNumber * 1000 + minorNumber);
				}

				if (channel != null)
				{
					// Each tuning attribute the program carries overrides the value copied from
					// the channel the scan started from.
					node = programAttrs.getNamedItem("type");
					if (node != null)
						channel.setNetworkType(node.getTextContent());
					else channel.setNetworkTypes(scanStartChannel.getNetworkTypes());

					node = programAttrs.getNamedItem("frequency");
					if (node != null)
						channel.setFrequency(parseInt(node));
					else channel.setFrequency(scanStartChannel.getFrequency());

					node = programAttrs.getNamedItem("modulation");
					if (node != null)
						channel.setModulation(node.getTextContent());
					else channel.setModulation(scanStartChannel.getModulation());

					node = programAttrs.getNamedItem("symbolRate");
					if (node != null)
						channel.setSymbolRate(parseInt(node));
					else channel.setSymbolRate(scanStartChannel.getSymbolRate());

					node = programAttrs.getNamedItem("fecInner");
					if (node != null)
						channel.setFecInner(node.getTextContent());
					else channel.setFecInner(scanStartChannel.getFecInner());

					node = programAttrs.getNamedItem("polarization");
					if (node != null)
						channel.setPolarization(node.getTextContent());
					else channel.setPolarization(scanStartChannel.getPolarization());

					node = programAttrs.getNamedItem("longitude");
					if (node != null)
						channel.setLongitude(Double.parseDouble(node.getTextContent()));
					else channel.setLongitude(scanStartChannel.getLongitude());

					node = programAttrs.getNamedItem("longitudeDirection");
					if (node != null)
						channel.setLongitudeDirection(node.getTextContent());
					else channel.setLongitudeDirection(scanStartChannel.getLongitudeDirection());

					node = programAttrs.getNamedItem("bandwidth");
					if (node != null)
						channel.setBandwidth(parseInt(node));
					else channel.setBandwidth(scanStartChannel.getBandwidth());

					// Elements named "stream" or "packet" are read the same way: child elements
					// first, then attributes pid, type, streamType and language, which override
					// them.
					for (int p = 0; p < programNodeList.getLength(); p++)
					{
						Node child = programNodeList.item(p);
						if (child.getNodeName().equals("stream") || child.getNodeName().equals("packet"))
						{
							NodeList packetNodeList = child.getChildNodes();
							int packetId = -1;
							int packetType = Channel.TYPE_UNKNOWN;
							int streamType = -1;
							int packetSubtitlePage = -1;
							String streamLanguage = "";
							for (int k = 0; k < packetNodeList.getLength(); k++)
							{
								Node streamChild = packetNodeList.item(k);
								if (streamChild.getNodeName().equals("id"))
									packetId = parseInt(streamChild);
								else if (streamChild.getNodeName().equals("type"))
									packetType = getStreamType(streamChild.getTextContent());
								else if (streamChild.getNodeName().equals("pageSubtitle"))
									packetSubtitlePage = parseInt(streamChild);
								else if (streamChild.getNodeName().equals("pageSubtitleHearingImpaired"))
									packetSubtitlePage = parseInt(streamChild);
								else if (streamChild.getNodeName().equals("language"))
									streamLanguage = streamChild.getTextContent();
								else if (streamChild.getNodeName().equals("teletext"))
								{
									// A teletext child gives a page and language only when its
									// type is one of the two subtitle kinds; other teletext types
									// leave them unchanged.
									NamedNodeMap teletextAttrs = streamChild.getAttributes();
									node = teletextAttrs.getNamedItem("type");
									if (node != null)
									{
										if (node.getTextContent().equals("Subtitle") ||
											node.getTextContent().equals("Subtitle Hearing Impaired"))
										{
											node = teletextAttrs.getNamedItem("page");
											if (node != null)
												packetSubtitlePage = parseInt(node);
											node = teletextAttrs.getNamedItem("language");
											if (node != null)
												streamLanguage = node.getTextContent();
										}
									}
								}
							}

							NamedNodeMap packetAttrs = child.getAttributes();
							node = packetAttrs.getNamedItem("pid");
							if (node != null)
								packetId = parseInt(node);

							node = packetAttrs.getNamedItem("type");
							if (node != null)
								packetType = getStreamType(node.getTextContent());

							node = packetAttrs.getNamedItem("streamType");
							if (node != null)
								streamType = parseInt(node);

							node = packetAttrs.getNamedItem("language");
							if (node != null)
								streamLanguage = node.getTextContent();

							// Teletext with a subtitle page is stored as four values (pid, type,
							// stream type, page). Teletext without a page, like any other stream
							// with a pid and type of at least 0, takes the three-value branch
							// below. Streams with a negative pid or type are dropped.
							if (packetId > -1 && packetType == Channel.TYPE_TELETEXT && packetSubtitlePage > -1)
							{
								// Store the first teletext PID and its subtitle page
								if (channel.getTeletextPid() < 0)
								{
									channel.setTeletextPid(packetId);
									channel.setTeletextSubtitlePage(packetSubtitlePage);
								}

								int[] streamData = new int[4];
								streamData[0] = packetId;
								streamData[1] = packetType;
								streamData[2] = streamType;
								streamData[3] = packetSubtitlePage;
								channel.addStream(streamData);
								// The language string is added alongside each stream, empty when
								// none was given, so the two lists stay the same length.
								channel.addStreamString(streamLanguage);
								if (streamLanguage.isEmpty())
									m_log += "Packet ID: " + packetId + ", Type: " + Channel.getPacketType(packetType) + ", Stream Type: " + streamData[2] + ", Subtitle Page: " + packetSubtitlePage + "\n";
								else m_log += "Packet ID: " + packetId + ", Type: " + Channel.getPacketType(packetType) + ", Stream Type: " + streamData[2] + ", Subtitle Page: " + packetSubtitlePage + ", language: " + streamLanguage + "\n";
							}
							else if (packetId > -1 && packetType > -1)
							{
								int[] streamData = new int[3];
								streamData[0] = packetId;
								streamData[1] = packetType;
								streamData[2] = streamType;
								channel.addStream(streamData);
								channel.addStreamString(streamLanguage);
								if (streamLanguage.isEmpty())
									m_log += "Packet ID: " + packetId + ", Type: " + Channel.getPacketType(packetType) + ", Stream Type: " + streamData[2] + "\n";
								else m_log += "Packet ID: " + packetId + ", Type: " + Channel.getPacketType(packetType) + ", Stream Type: " + streamData[2] + ", language: " + streamLanguage + "\n";
							}
						}
					}

					m_scanResult.add(channel);

					if (!description.isEmpty())
						m_log += "Long Description:\n" + description + "\n";
				}
			}
		}
		catch (Exception e)
		{
			// A failure throws away every channel, including those from earlier calls, but m_log
			// keeps what was written before the error.
			m_scanResult = new Vector<Channel>();
			e.printStackTrace();
			DVScheduler.log("Error parsing channel scan XML.");
			DVScheduler.log(m_xmlData);
			return 0;
		}

		return m_scanResult.size();
	}

	/**
	 * Adds a two-value (pid, type) stream to every held channel whose program id matches; matching
	 * channels all receive the same array instance.
	 */
	public void addStream(int programId, int packetId, int packetType)
	{
		int[] streamData = new int[2];
		streamData[0] = packetId;
		streamData[1] = packetType;
		for (int i = 0 ; i < m_scanResult.size(); ++i)
		{
			Channel channel = m_scanResult.get(i);
			if (channel.getProgramId() == programId)
				channel.addStream(streamData);
		}
	}

	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector<Channel> getResult()
	{
		return m_scanResult;
	}
}
