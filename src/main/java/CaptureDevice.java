class CaptureDevice {
	public CaptureProcess getCaptureProcess() { return null; /* SKELETON */ }
	public void setCaptureProcess(CaptureProcess p) { }
	public String getName() { return null; }
	public String getNetworkType() { return null; }
	public int getNumber() { return 0; }
	public String getSetting() { return null; }
	public int getStatus() { return 0; }
	public boolean isChildsCompatible(Channel c) { return false; }
	public boolean isChildsPresent() { return false; }
	public boolean isEpgScan() { return false; }
	public boolean isHardSettingCompatible(Channel c) { return false; }
	public boolean isNetworkTypeCompatible(String s) { return false; }
	public boolean isParentCompatible(Channel c) { return false; }
	public boolean isParentPresent() { return false; }
	public String replaceKeywords(String s) { return s; }
}
