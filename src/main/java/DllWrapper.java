class DllWrapper {
	public boolean isFileOpen(String path) { return false; /* SKELETON */ }
	public boolean isProcessRunning(long pid) { return false; }
	public boolean stopProcess(long pid) { return false; }
}
