class CaptureDeviceList {
	public static CaptureDeviceList getInstance() { return null; /* SKELETON */ }
	public CaptureDevice getDeviceAt(int i) { return null; }
	public int getDeviceCount() { return 0; }
	public int getDeviceCountByChannelWithNoParent(Channel c) { return 0; }
	public int getDeviceCountWithNoParent(String networkType) { return 0; }
}
