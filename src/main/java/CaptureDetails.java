class CaptureDetails {
	public void writeCaptureDetails(CaptureTask task, CaptureDevice device) { /* SKELETON */ }
}
