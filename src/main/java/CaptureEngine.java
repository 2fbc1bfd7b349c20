/*
 * Loads a capture engine's description from a small text file of "Key->value" lines and answers
 * questions about it. setEngine(int) finds an engine name in scan.ce under the configured engine
 * path. It passes that name and the matching .ce file to setEngine(String, String), which parses
 * each line into fields and then applies the file's keyword pairs to every stored command and
 * message. The getters hand out command strings, while the is... and get... methods test output
 * lines against the stored messages, where a message holding $rid matches a line with a value in
 * that place. formatFileName and replaceKeywords rewrite caller text with the loaded pairs, so
 * their results depend on an earlier successful setEngine call.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

public class CaptureEngine
{
	/**
	 * The only type value setEngine(int) acts on; for any other value the scan loop matches no
	 * line.
	 */
	public final static int TYPE_INTERNAL_EPG_SCAN = 0;
	
	private String m_name = "";
	
	private boolean m_bStdin = true;
	private boolean m_bStdout = true;
	private boolean m_bExitTerminate = false;
	private boolean bCanRecordMultiple = false;
	
	private String m_initialCommand = "";
	private String m_captureEngineReadyMessage = "";
	private String m_recordingStartedMessage = "";
	private String m_recordingFinishedMessage = "";
	private String m_recordingErrorMessage = "";
	
	private String m_stopRecordingCommand = "";
	private String m_recordingStoppedMessage = "";
	private String m_exitCommand = "";
	private String m_captureEngineExitingMessage = "";
	
	/**
	 * Parallel lists: the entry at index i of the From list is replaced by the entry at index i of
	 * the To list, pair by pair in file order.
	 */
	private Vector<String> m_charSubstitutionFroms = new Vector<String>();
	private Vector<String> m_charSubstitutionTos = new Vector<String>();
	private String m_initialLocalPreviewCommand = "";
	private String m_initialRemotePreviewCommand = "";
	private String m_initialLocalSurfCommand = "";
	private String m_initialRemoteSurfCommand = "";
	private String m_changeSettingCommand = "";
	private String m_signalStatisticCommand = "";
	/**
	 * The statistic start and end markers are prefix tests on output lines; these fields keep
	 * their initial string until an engine file sets them.
	 */
	private String m_signalStatisticMessageStart = "uweVl92j257fK";
	private String m_signalStatisticMessageEnd = "uweVl92j257fK";
	private String m_frequencyStatisticCommand = "";
	private String m_frequencyStatisticMessageStart = "uweVl92j257fK";
	private String m_frequencyStatisticMessageEnd = "uweVl92j257fK";
	private String m_pidChangeMessage = "";
	private String m_channelScanCommand = "";
	private String m_providerScanCommand = "";
	private String m_initialEpgScanCommand = "";
	private String m_epgScanCommand = "";
	private String m_stopEpgScanCommand = "";
	private String m_epgScanStartedMessage = "";
	/**
	 * Each "EPG Scan Finished Message" line adds one entry, so an engine can report completion in
	 * several ways.
	 */
	private Vector<String> m_epgScanFinishedMessages = new Vector<String>();
	private String m_deviceListCommand = "";
	/**
	 * Stays -1 when the file has no "Device Index Base" line, and becomes -1 again when its value
	 * is not an integer.
	 */
	private int m_deviceIndexBase = -1;
	
	/**
	 * Parallel keyword pairs from "Keyword" lines; index i of each list belongs to the same pair.
	 */
	private Vector<String> m_keywordFroms = new Vector<String>();
	private Vector<String> m_keywordTos = new Vector<String>();
	
	protected String getValue(String inputStr)
	{
		// Callers pass only lines already known to start with a key ending in "->", so indexOf
		// finds that arrow and the value is everything after the first arrow, e.g. "Device Index
		// Base->2" gives "2".
		return inputStr.substring(inputStr.indexOf("->") + 2);
	}
	
	protected int getValueInt(String inputStr, int defaultValue)
	{
		try
		{
			// A value that parseInt rejects, such as "x" or an empty string, returns defaultValue
			// instead of throwing.
			return Integer.parseInt(getValue(inputStr));
		}
		catch(Exception e)
		{
			return defaultValue;
		}
	}
	
	/**
	 * Reads scan.ce to learn which engine name belongs to the requested type, then loads that
	 * engine's own .ce file; returns false when scan.ce is missing, over 4096 bytes or unreadable.
	 */
	public boolean setEngine(int type)
	{
		try
		{
			DataStore dataStore = DataStore.getInstance();
			String captureNameStr = null;
			String scanFileName = "scan.ce";
			String scanFilePath = dataStore.getProperty("Capture.engine.path", "util") + File.separator + scanFileName;
			File scanFileObj = new File(scanFilePath);
			if(scanFileObj.exists() && scanFileObj.isFile())
			{
				// The size cap rejects a file before any line is read, so a large file is never
				// parsed.
				if(scanFileObj.length() > 4096)
				{
					DVScheduler.log("Scan file file (" + scanFileName + ") > 4096 bytes - too big, check for error");
					return false;
				}
				
				BufferedReader inFile = new BufferedReader(new FileReader(scanFilePath));
				String inputStr = null;
				
				while((inputStr = inFile.readLine()) != null)
				{
					inputStr = inputStr.trim();
					
					if(type == TYPE_INTERNAL_EPG_SCAN)
					{
						if(inputStr.startsWith("Internal EPG Scan Engine->"))
						{
							// Only the first matching line counts; the break ends the scan there,
							// and the name is trimmed of surrounding spaces.
							captureNameStr = getValue(inputStr).trim();
							break;
						}
					}
				}
				
				inFile.close();
				
				// With the default path "util" and a name "dvb", this loads util + separator +
				// "dvb.ce", and its result becomes this method's result.
				return setEngine(captureNameStr, dataStore.getProperty("Capture.engine.path", "util") + File.separator + captureNameStr + ".ce");
			}
			else
			{
				DVScheduler.log("Scan file (" + scanFileName + ") doesn't exist");
				return false;
			}
		}
		catch(Exception engineE)
		{
			DVScheduler.log("Error reading Scan file");
			engineE.printStackTrace();
			return false;
		}
	}
	
	public boolean setEngine(String captureEngineName, String captureEngineFile)
	{
		// When Capture.changeContinue is "Yes", PID Change Message lines are ignored below.
		boolean changeContinue = DataStore.getInstance().getProperty("Capture.changeContinue", "No").equals("Yes");
		// Only the lists and the commands built by appending are reset here; every other field
		// keeps its earlier value when the new file lacks its key. A later return false leaves
		// these cleared and any fields already read changed, while m_name keeps its old value.
		m_charSubstitutionFroms.removeAllElements();
		m_charSubstitutionTos.removeAllElements();
		m_keywordFroms.clear();
		m_keywordTos.clear();
		m_epgScanFinishedMessages.clear();
		m_changeSettingCommand = "";
		m_signalStatisticCommand = "";
		m_frequencyStatisticCommand = "";
		m_stopRecordingCommand = "";
		m_exitCommand = "";
		m_channelScanCommand = "";
		m_providerScanCommand = "";
		m_epgScanCommand = "";
		m_stopEpgScanCommand = "";
		m_deviceListCommand = "";
		
		try
		{
			File engineFileObj = new File(captureEngineFile);
			if(engineFileObj.exists() && engineFileObj.isFile())
			{
				if(engineFileObj.length() > 8192)
				{
					DVScheduler.log("Capture engine file (" + captureEngineFile + ") > 8192 bytes - too big, check for error");
					return false;
				}
				
				BufferedReader inFile = new BufferedReader(new FileReader(captureEngineFile));
				String inputStr = null;
				
				while((inputStr = inFile.readLine()) != null)
				{
					// Trimming lets keys be indented; each key must then start the line exactly,
					// and the first matching branch wins.
					inputStr = inputStr.trim();
					
					if(inputStr.startsWith("Keyword->"))
					{
						// The value must split into exactly two parts around "<-To->" with a
						// non-empty first part. Because split drops trailing empty strings,
						// "x<-To->" gives one part and also fails, and so does a value with two
						// separators. Any failure aborts the whole load.
						String[] parts = getValue(inputStr).split("<-To->");
						if(parts.length == 2 && parts[0].length() > 0)
						{
							m_keywordFroms.add(parts[0]);
							m_keywordTos.add(parts[1]);
						}
						else
						{
							DVScheduler.log("Error with " + inputStr);
							inFile.close();
							return false;
						}
					}
					else if(inputStr.startsWith("Can Record Multiple->"))
					{
						// The flag is true only when the trimmed value is exactly "1"; any other
						// value, including an empty one, sets it false. The same rule holds for
						// the next three flags.
						bCanRecordMultiple = inputStr.substring(21).trim().equals("1");
					}
					else if(inputStr.startsWith("Stdin->"))
					{
						m_bStdin = inputStr.substring(7).trim().equals("1");
					}
					else if(inputStr.startsWith("Stdout->"))
					{
						m_bStdout = inputStr.substring(8).trim().equals("1");
					}
					else if(inputStr.startsWith("ExitTerminate->"))
					{
						m_bExitTerminate = inputStr.substring(15).trim().equals("1");
					}
					else if(inputStr.startsWith("Initial Command->"))
					{
						// The offset 17 equals the key's length, so the value starts right after
						// "->". Only line ends were trimmed, so a space after the arrow stays in
						// the value, as it does for the other substring and getValue reads.
						m_initialCommand = inputStr.substring(17);
					}
					else if(inputStr.startsWith("Initial Local Preview Command->"))
					{
						m_initialLocalPreviewCommand = getValue(inputStr);
					}
					else if(inputStr.startsWith("Initial Remote Preview Command->"))
					{
						m_initialRemotePreviewCommand = getValue(inputStr);
					}
					else if(inputStr.startsWith("Initial Local Surf Command->"))
					{
						m_initialLocalSurfCommand = getValue(inputStr);
					}
					else if(inputStr.startsWith("Initial Remote Surf Command->"))
					{
						m_initialRemoteSurfCommand = getValue(inputStr);
					}
					else if(inputStr.startsWith("Change Setting Command->"))
					{
						// Repeated keys of this kind append: two lines "a" and "b" give "a\nb\n",
						// one command per line, each ending in a newline. Single-value keys
						// instead keep the last line seen.
						m_changeSettingCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Signal Statistic Command->"))
					{
						m_signalStatisticCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Signal Statistic Message Start->"))
					{
						m_signalStatisticMessageStart = getValue(inputStr);
					}
					else if(inputStr.startsWith("Signal Statistic Message End->"))
					{
						m_signalStatisticMessageEnd = getValue(inputStr);
					}
					else if(inputStr.startsWith("Frequency Statistic Command->"))
					{
						m_frequencyStatisticCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Frequency Statistic Message Start->"))
					{
						m_frequencyStatisticMessageStart = getValue(inputStr);
					}
					else if(inputStr.startsWith("Frequency Statistic Message End->"))
					{
						m_frequencyStatisticMessageEnd = getValue(inputStr);
					}
					else if(inputStr.startsWith("Capture Engine Ready Message->"))
					{
						m_captureEngineReadyMessage = inputStr.substring(30);
					}
					else if(inputStr.startsWith("Recording Started Message->"))
					{
						m_recordingStartedMessage = inputStr.substring(27);
					}
					else if(inputStr.startsWith("Recording Finished Message->"))
					{
						m_recordingFinishedMessage = getValue(inputStr);
					}
					else if(inputStr.startsWith("Recording Error Message->"))
					{
						m_recordingErrorMessage = inputStr.substring(25);
					}
					else if(!changeContinue && inputStr.startsWith("PID Change Message->"))
					{
						m_pidChangeMessage = getValue(inputStr);
					}
					else if(inputStr.startsWith("EPG Scan Started Message->"))
					{
						m_epgScanStartedMessage = getValue(inputStr);
					}
					else if(inputStr.startsWith("EPG Scan Finished Message->"))
					{
						m_epgScanFinishedMessages.add(getValue(inputStr));
					}
					else if(inputStr.startsWith("Stop Recording Command->"))
					{
						m_stopRecordingCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Recording Stopped Message->"))
					{
						m_recordingStoppedMessage = inputStr.substring(27);
					}
					else if(inputStr.startsWith("Exit Command->"))
					{
						m_exitCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Capture Engine Exiting Message->"))
					{
						m_captureEngineExitingMessage = inputStr.substring(32);
					}
					else if(inputStr.startsWith("Filename Character Substitution->"))
					{
						
						// The offset 33 equals the key's length; the same two-part rule as the
						// Keyword lines applies, and a bad pair aborts the load.
						String[] parts = inputStr.substring(33).split("<-To->");
						if(parts.length == 2 && parts[0].length() > 0)
						{
							m_charSubstitutionFroms.add(parts[0]);
							m_charSubstitutionTos.add(parts[1]);
						}
						else
						{
							DVScheduler.log("Error with " + inputStr);
							inFile.close();
							return false;
						}
					}
					else if(inputStr.startsWith("Channel Scan Command->"))
					{
						m_channelScanCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Provider Scan Command->"))
					{
						m_providerScanCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Initial EPG Scan Command->"))
					{
						m_initialEpgScanCommand = getValue(inputStr);
					}
					else if(inputStr.startsWith("EPG Scan Command->"))
					{
						m_epgScanCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Stop EPG Scan Command->"))
					{
						m_stopEpgScanCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Device List Command->"))
					{
						m_deviceListCommand += getValue(inputStr) + "\n";
					}
					else if(inputStr.startsWith("Device Index Base->"))
					{
						// A non-numeric value falls back to -1.
						m_deviceIndexBase = getValueInt(inputStr, -1);
					}
				}
				
				inFile.close();
			}
			else
			{
				DVScheduler.log("Capture engine file (" + captureEngineFile + ") doesn't exist");
				return false;
			}
		}
		catch(Exception engineE)
		{
			DVScheduler.log("Error reading capture engine file (" + captureEngineFile + ")");
			engineE.printStackTrace();
			return false;
		}
		
		// Success, and now we update master variables.
		
		m_name = captureEngineName;
		// Keyword pairs are applied only after the whole file is read, so a Keyword line may come
		// after the lines that use it. The replacement uses replaceKeywordsUser, so any
		// "$captureenginename" in these strings stays as text, and only replaceKeywords expands
		// it.
		m_initialCommand = replaceKeywordsUser(m_initialCommand);
		m_captureEngineReadyMessage = replaceKeywordsUser(m_captureEngineReadyMessage);
		m_recordingStartedMessage = replaceKeywordsUser(m_recordingStartedMessage);
		m_recordingFinishedMessage = replaceKeywordsUser(m_recordingFinishedMessage);
		m_recordingErrorMessage = replaceKeywordsUser(m_recordingErrorMessage);
		m_epgScanStartedMessage = replaceKeywordsUser(m_epgScanStartedMessage);
		m_stopRecordingCommand = replaceKeywordsUser(m_stopRecordingCommand);
		m_recordingStoppedMessage = replaceKeywordsUser(m_recordingStoppedMessage);
		m_exitCommand = replaceKeywordsUser(m_exitCommand);
		m_captureEngineExitingMessage = replaceKeywordsUser(m_captureEngineExitingMessage);
		m_initialLocalPreviewCommand = replaceKeywordsUser(m_initialLocalPreviewCommand);
		m_initialRemotePreviewCommand = replaceKeywordsUser(m_initialRemotePreviewCommand);
		m_initialLocalSurfCommand = replaceKeywordsUser(m_initialLocalSurfCommand);
		m_initialRemoteSurfCommand = replaceKeywordsUser(m_initialRemoteSurfCommand);
		m_changeSettingCommand = replaceKeywordsUser(m_changeSettingCommand);
		m_signalStatisticCommand = replaceKeywordsUser(m_signalStatisticCommand);
		m_frequencyStatisticCommand = replaceKeywordsUser(m_frequencyStatisticCommand);
		m_pidChangeMessage = replaceKeywordsUser(m_pidChangeMessage);
		m_signalStatisticMessageStart = replaceKeywordsUser(m_signalStatisticMessageStart);
		m_signalStatisticMessageEnd = replaceKeywordsUser(m_signalStatisticMessageEnd);
		m_frequencyStatisticMessageStart = replaceKeywordsUser(m_frequencyStatisticMessageStart);
		m_frequencyStatisticMessageEnd = replaceKeywordsUser(m_frequencyStatisticMessageEnd);
		m_initialEpgScanCommand = replaceKeywordsUser(m_initialEpgScanCommand);
		m_channelScanCommand = replaceKeywordsUser(m_channelScanCommand);
		m_providerScanCommand = replaceKeywordsUser(m_providerScanCommand);
		m_epgScanCommand = replaceKeywordsUser(m_epgScanCommand);
		m_stopEpgScanCommand = replaceKeywordsUser(m_stopEpgScanCommand);
		m_deviceListCommand = replaceKeywordsUser(m_deviceListCommand);
		// Each finished message gets the same keyword rewrite as the single strings above.
		for(int i = 0; i < m_epgScanFinishedMessages.size(); i++)
		{
			m_epgScanFinishedMessages.set(i, replaceKeywordsUser(m_epgScanFinishedMessages.get(i)));
		}
		
		return true;
	}
	
	public String getName()
	{
		return m_name;
	}

	public boolean isCanRecordMultiple()
	{
		return bCanRecordMultiple;
	}
	
	public boolean isStdin()
	{
		return m_bStdin;
	}
	
	public boolean isStdout()
	{
		return m_bStdout;
	}
	
	public boolean isExitTerminate()
	{
		return m_bExitTerminate;
	}
	
	public String getInitialCommand()
	{
		return m_initialCommand;
	}
	
	public String getInitialLocalPreviewCommand()
	{
		return m_initialLocalPreviewCommand;
	}
	
	public String getInitialRemotePreviewCommand()
	{
		return m_initialRemotePreviewCommand;
	}
	
	public String getInitialLocalSurfCommand()
	{
		return m_initialLocalSurfCommand;
	}
	
	public String getInitialRemoteSurfCommand()
	{
		return m_initialRemoteSurfCommand;
	}
	
	public String getChangeSettingCommand()
	{
		return m_changeSettingCommand;
	}
	
	public String getSignalStatisticCommand()
	{
		return m_signalStatisticCommand;
	}
	
	public String getFrequencyStatisticCommand()
	{
		return m_frequencyStatisticCommand;
	}
	
	public String getStopRecordingCommand()
	{
		return m_stopRecordingCommand;
	}
	
	public String getExitCommand()
	{
		return m_exitCommand;
	}
	
	/**
	 * Matches an output line against a rule message. Without "$rid" in the rule this is plain
	 * equality; with it, the line must wrap a number equal to rid in the rule's prefix and suffix.
	 */
	protected boolean isMessage(String inputStr, String ruleMessage, long rid)
	{
		// An unset (empty) rule or an empty line never matches, so events an engine file does not
		// define are never reported.
		if(ruleMessage.isEmpty() || inputStr.isEmpty())
		{
			return false;
		}
		
		String ridKey = "$rid";
		int ridIndex = ruleMessage.indexOf(ridKey);
		if(ridIndex >= 0)
		{
			String beginRuleStr = ruleMessage.substring(0, ridIndex);
			String endRuleStr = ruleMessage.substring(ridIndex + ridKey.length());
			// startsWith and endsWith can both pass on a line shorter than prefix plus suffix. For
			// example, rule "A$ridA" and line "A" give ridLength 1 - 1 - 1 = -1, which the next
			// check rejects.
			if(inputStr.startsWith(beginRuleStr) && inputStr.endsWith(endRuleStr))
			{
				int ridLength = inputStr.length() - beginRuleStr.length() - endRuleStr.length();
				if(ridLength > 0)
				{
					try
					{
						// The digits sit at the same offset in the input as $rid does in the rule,
						// because the input starts with the rule's prefix. For example, rule "Rec
						// $rid done" and input "Rec 42 done" give a prefix length of 4, a suffix
						// length of 5 and ridLength 11 - 4 - 5 = 2, so "42" is parsed and
						// compared with rid.
						long parsedRid = Long.parseLong(inputStr.substring(ridIndex, ridIndex + ridLength));
						if(rid == parsedRid)
						{
							return true;
						}
					}
					catch(Exception ruleE)
					{
					
					}
				}
			}
			
			return false;
		}
		else
		{
			return inputStr.equals(ruleMessage);
		}
	}
	
	/**
	 * Like the rid version, but any non-empty text in the $rid position matches, digits or not:
	 * rule "Rec $rid done" accepts "Rec x done".
	 */
	protected boolean isMessage(String inputStr, String ruleMessage)
	{
		if(ruleMessage.isEmpty() || inputStr.isEmpty())
		{
			return false;
		}
		
		String ridKey = "$rid";
		int ridIndex = ruleMessage.indexOf(ridKey);
		if(ridIndex >= 0)
		{
			String beginRuleStr = ruleMessage.substring(0, ridIndex);
			String endRuleStr = ruleMessage.substring(ridIndex + ridKey.length());
			if(inputStr.startsWith(beginRuleStr) && inputStr.endsWith(endRuleStr))
			{
				int ridLength = inputStr.length() - beginRuleStr.length() - endRuleStr.length();
				if(ridLength > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			
			return false;
		}
		else
		{
			return inputStr.equals(ruleMessage);
		}
	}
	
	/**
	 * Returns the number in the $rid position, or null when the rule has no $rid, the line lacks
	 * the rule's prefix or suffix, nothing sits between them, or the text there is not a long. For
	 * example, "Rec 7 done" against "Rec $rid done" gives 7.
	 */
	protected Long getRID(String inputStr, String ruleMessage)
	{
		String ridKey = "$rid";
		int ridIndex = ruleMessage.indexOf(ridKey);
		if(ridIndex >= 0)
		{
			String beginRuleStr = ruleMessage.substring(0, ridIndex);
			String endRuleStr = ruleMessage.substring(ridIndex + ridKey.length());
			if(inputStr.startsWith(beginRuleStr) && inputStr.endsWith(endRuleStr))
			{
				int ridLength = inputStr.length() - beginRuleStr.length() - endRuleStr.length();
				if(ridLength > 0)
				{
					try
					{
						return Long.parseLong(inputStr.substring(ridIndex, ridIndex + ridLength));
					}
					catch(Exception ridE)
					{
					
					}
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Checks the started message against one specific number; the overload below accepts any value
	 * in the $rid position.
	 */
	public boolean isRecordingStarted(String inputStr, long rid)
	{
		return isMessage(inputStr, m_recordingStartedMessage, rid);
	}
	
	public boolean isRecordingStarted(String inputStr)
	{
		return isMessage(inputStr, m_recordingStartedMessage);
	}
	
	public boolean isRecordingFinished(String inputStr, long rid)
	{
		return isMessage(inputStr, m_recordingFinishedMessage, rid);
	}
	
	public boolean isRecordingFinished(String inputStr)
	{
		return isMessage(inputStr, m_recordingFinishedMessage);
	}
	
	/**
	 * Pairs with isRecordingFinished(String): that method tests the shape, this one extracts the
	 * number or returns null.
	 */
	public Long getRecordingFinished(String inputStr)
	{
		return getRID(inputStr, m_recordingFinishedMessage);
	}
	
	public boolean isRecordingError(String inputStr, long rid)
	{
		return isMessage(inputStr, m_recordingErrorMessage, rid);
	}
	
	public boolean isRecordingError(String inputStr)
	{
		return isMessage(inputStr, m_recordingErrorMessage);
	}
	
	public Long getRecordingError(String inputStr)
	{
		return getRID(inputStr, m_recordingErrorMessage);
	}
	
	/**
	 * The PID change message can stay empty when Capture.changeContinue is "Yes", and then this
	 * always returns false.
	 */
	public boolean isPidChange(String inputStr)
	{
		return isMessage(inputStr, m_pidChangeMessage);
	}
	
	public Long getPidChange(String inputStr)
	{
		return getRID(inputStr, m_pidChangeMessage);
	}
	
	public boolean isRecordingStopped(String inputStr, long rid)
	{
		return isMessage(inputStr, m_recordingStoppedMessage, rid);
	}
	
	public boolean isRecordingStopped(String inputStr)
	{
		return isMessage(inputStr, m_recordingStoppedMessage);
	}
	
	public boolean isEpgScanStarted(String inputStr)
	{
		// Plain equality with no empty check, unlike isMessage.
		return inputStr.equals(m_epgScanStartedMessage);
	}
	
	public boolean isEpgScanFinished(String inputStr)
	{
		for(int i = 0; i < m_epgScanFinishedMessages.size(); i++)
		{
			if(m_epgScanFinishedMessages.get(i).equals(inputStr))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Ready and exiting messages are compared as whole lines, with no $rid handling.
	 */
	public boolean isCaptureEngineReady(String inputStr)
	{
		return inputStr.equals(m_captureEngineReadyMessage);
	}
	
	public boolean isCaptureEngineExiting(String inputStr)
	{
		return inputStr.equals(m_captureEngineExitingMessage);
	}
	
	/**
	 * A prefix test: the line only has to begin with the marker, so statistic data may follow it
	 * on the same line.
	 */
	public boolean isSignalStatisticStart(String inputStr)
	{
		return inputStr.startsWith(m_signalStatisticMessageStart);
	}
	
	public boolean isSignalStatisticEnd(String inputStr)
	{
		return inputStr.startsWith(m_signalStatisticMessageEnd);
	}
	
	public boolean isFrequencyStatisticStart(String inputStr)
	{
		return inputStr.startsWith(m_frequencyStatisticMessageStart);
	}
	
	public boolean isFrequencyStatisticEnd(String inputStr)
	{
		return inputStr.startsWith(m_frequencyStatisticMessageEnd);
	}
	
	public String getChannelScanCommand()
	{
		return m_channelScanCommand;
	}
	
	public String getProviderScanCommand()
	{
		return m_providerScanCommand;
	}
	
	public String getInitialEpgScanCommand()
	{
		return m_initialEpgScanCommand;
	}
	
	public String getEpgScanCommand()
	{
		return m_epgScanCommand;
	}
	
	public String getStopEpgScanCommand()
	{
		return m_stopEpgScanCommand;
	}
	
	public String getDeviceListCommand()
	{
		return m_deviceListCommand;
	}
	
	public int getdeviceIndexBase()
	{
		return m_deviceIndexBase;
	}
	
	/**
	 * Applies each substitution pair in order, replacing every literal occurrence; later pairs see
	 * the output of earlier ones. With ":" to "-" and "a:b", the result is "a-b".
	 */
	public String formatFileName(String filename)
	{
		for(int i = 0; i < m_charSubstitutionFroms.size(); i++)
		{
			filename = filename.replace(m_charSubstitutionFroms.get(i), m_charSubstitutionTos.get(i));
		}
		return filename;
	}
	
	/**
	 * Applies the keyword pairs in file order, each replacing all literal occurrences, so a later
	 * pair can rewrite text produced by an earlier one.
	 */
	private String replaceKeywordsUser(String inputStr)
	{
		for(int i = 0; i < m_keywordFroms.size(); i++)
		{
			inputStr = inputStr.replace(m_keywordFroms.get(i), m_keywordTos.get(i));
		}
		return inputStr;
	}
	
	/**
	 * User keywords are applied first, so a keyword that produces "$captureenginename" is then
	 * expanded too; with engine name "dvb", "run $captureenginename" becomes "run dvb".
	 */
	public String replaceKeywords(String inputStr)
	{
		inputStr = replaceKeywordsUser(inputStr);
		inputStr = inputStr.replace("$captureenginename", getName());
		return inputStr;
	}
}
