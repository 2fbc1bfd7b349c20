import java.util.Vector;
class CaptureFile {
	public CaptureFile(String name) { /* SKELETON */ }
	public String getDirectory() { return null; }
	public int getFilenameCount() { return 0; }
	public String getFullPath() { return null; }
	public String getFullPath(int i) { return null; }
	public String getName() { return null; }
	public String getOriginalName() { return null; }
	public String getUnformattedDirectory() { return null; }
	public String getUnformattedName() { return null; }
	public boolean isFilesExist(int n) { return false; }
	public boolean isSeekable() { return false; }
	public boolean isWaitClientGetAddress() { return false; }
	public String replaceKeywords(String s) { return s; }
	public void replaceKeywordsFullPathTemplates(CaptureEngine e, CaptureDevice d, ScheduleItem i, Channel c) { }
	public void setChangeChannelTemplate(String s) { }
	public void setChangeSettingTemplate(String s) { }
	public void setClientGetAddressDelay(int n) { }
	public void setClientGetAddressTemplate(String s) { }
	public void setClientGetAddressWhenFilesExist(int n) { }
	public void setCommandTemplate(String s) { }
	public void setDirectory(String s) { }
	public void setEncoding(int n) { }
	public void setFullPathTemplates(Vector<String> v) { }
	public void setName(String s) { }
	public void setOriginalDirectory(String s) { }
	public void setOriginalName(String s) { }
	public void setSeekable(boolean b) { }
	public void setStreamPort(int n) { }
}
