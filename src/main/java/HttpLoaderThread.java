import java.net.URL;
class HttpLoaderThread implements Runnable {
	public HttpLoaderThread(URL url, String id, String password) { /* SKELETON */ }
	public void run() { }
	public byte[] getDataBytes() { return null; }
	public int getResponceCode() { return 0; }
	public boolean isFinished() { return false; }
	public boolean isTimedOut(int seconds) { return false; }
	public void kill() { }
}
