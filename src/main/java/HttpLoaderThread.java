import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Fetches one URL on its own thread and keeps the response code and bytes.
 */
class HttpLoaderThread implements Runnable {

	private URL m_url;
	private String m_id;
	private String m_password;
	/**
	 * Volatile fields, because kill, the getters and isTimedOut run on a different thread than
	 * run.
	 */
	private volatile HttpURLConnection m_connection = null;
	private volatile int m_responseCode = -1;
	private volatile byte[] m_data = new byte[0];
	private volatile boolean m_bFinished = false;
	/**
	 * System.nanoTime when run started; 0 before.
	 */
	private volatile long m_startTime = 0;

	/**
	 * @param id The user for basic authentication; none when empty.
	 */
	public HttpLoaderThread(URL url, String id, String password) {
		m_url = url;
		m_id = (id == null ? "" : id);
		m_password = (password == null ? "" : password);
	}

	public void run() {
		// Set first, so the timeout also covers connecting.
		m_startTime = System.nanoTime();
		try {
			HttpURLConnection connection = (HttpURLConnection) m_url.openConnection();
			m_connection = connection;
			if (!m_id.isEmpty()) {
				String credentials = m_id + ":" + m_password;
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			int code = connection.getResponseCode();
			// From 400 on, getInputStream throws, so the error body is read instead;
			// getErrorStream may return null when there is none.
			InputStream in = (code >= 400 ? connection.getErrorStream() : connection.getInputStream());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > -1) {
						data.write(buffer, 0, read);
					}
				}
				finally {
					in.close();
				}
			}
			// Data is set before the code, so a caller that sees a code also sees its data. After
			// an exception the code stays -1 and the data empty.
			m_data = data.toByteArray();
			m_responseCode = code;
		}
		catch (Exception e) {
			DVScheduler.log("Error loading " + m_url + ": " + e);
		}
		finally {
			// Finished is also set after a failure, so a waiting caller never waits for ever.
			m_bFinished = true;
		}
	}

	public byte[] getDataBytes() {
		return m_data;
	}

	/**
	 * The HTTP status code; -1 before or without an answer.
	 */
	public int getResponseCode() {
		return m_responseCode;
	}

	public boolean isFinished() {
		return m_bFinished;
	}

	/**
	 * Whether more than the given seconds have passed since the load started.
	 */
	public boolean isTimedOut(int seconds) {
		// The long factor keeps seconds * 10^9 from overflowing an int; before run starts it is
		// never timed out.
		return m_startTime != 0 && System.nanoTime() - m_startTime > seconds * 1000000000L;
	}

	/**
	 * Breaks off the load.
	 */
	public void kill() {
		HttpURLConnection connection = m_connection;
		if (connection != null) {
			// Disconnecting from another thread makes a blocked read throw, which ends run through
			// its catch.
			connection.disconnect();
		}
	}
}
