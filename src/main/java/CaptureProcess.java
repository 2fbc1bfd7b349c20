class CaptureProcess {
	public CaptureProcess(CaptureDevice device, Channel channel) { /* SKELETON */ }
	public int addCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) { return -1; }
	public int changeChannel(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) { return -1; }
	public int changeInitialSetting(ScheduleItem item, CaptureFile file, Channel channel) { return -1; }
	public int changeSetting(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) { return -1; }
	public CaptureDevice getCaptureDevice() { return null; }
	public CaptureEngine getCaptureEngine() { return null; }
	public int getCaptureStatus(int rid) { return -1; }
	public String getClientGetAddress(ScheduleItem item, Channel channel, CaptureFile file) { return ""; }
	public Integer getExitCode() { return null; }
	public int getTotalCapture() { return 0; }
	public boolean isPidChanged(int rid) { return false; }
	public boolean isProcessRunning() { return false; }
	public boolean isSurf() { return false; }
	public String sendAndGetFrequencyStatistic() { return null; }
	public String sendAndGetSignalStatistic() { return null; }
	public int startDeviceAndCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureEngine engine) { return -1; }
	public int stopCapture(ScheduleItem item, CaptureFile file, Channel channel, CaptureTask task) { return -1; }
}
