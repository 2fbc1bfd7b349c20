import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Answers one web request: a file of the capture folders (/servefile/), the live stream of a
 * channel (/stream/), or 404 for anything else.
 */
class HttpResponse {

	private static final String SERVEFILE = "/servefile/";
	private static final String STREAM = "/stream/";
	/**
	 * How long a live stream waits for the engine to create its capture file.
	 */
	private static final int CAPTURE_FILE_WAIT_MS = 5000;
	/**
	 * Minutes of a live item; CaptureTask extends a live item while it runs.
	 */
	private static final int LIVE_DURATION = 5;

	private String m_requestLine;
	private HashMap<String, String> m_headers;
	private ByteArrayOutputStream m_content;
	private OutputStream m_out;
	private boolean m_bMultipart;

	/**
	 * @param content The request body (a form, or the data of a multipart upload); may be null.
	 * @param multipart Whether the body came from a multipart/form-data request.
	 */
	public HttpResponse(String requestLine, HashMap<String, String> headers, ByteArrayOutputStream content, OutputStream out, boolean multipart) {
		m_requestLine = requestLine;
		m_headers = headers;
		m_content = content;
		m_out = out;
		m_bMultipart = multipart;
	}

	/**
	 * Writes the whole answer to the output stream.
	 * @param unsecureDownload Whether downloads may go over plain HTTP; there is no login here, so
	 * nothing depends on it.
	 */
	public void sendResponseData(boolean unsecureDownload) throws Exception {
		// "GET /stream/News HTTP/1.1" gives method GET and target /stream/News.
		String[] parts = m_requestLine.split(" ");
		String method = parts[0];
		String target = (parts.length > 1 ? parts[1] : "");
		int query = target.indexOf('?');
		// The query is dropped before matching and decoding.
		if (query > -1) {
			target = target.substring(0, query);
		}

		if (m_content != null && m_content.size() > 0) {
			DVScheduler.log("Request " + method + " " + target + " with " + (m_bMultipart ? "multipart " : "") + "content of " + m_content.size() + " bytes");
		}

		if (method.equals("GET") && target.startsWith(SERVEFILE)) {
			serveFile(decode(target.substring(SERVEFILE.length())));
		}
		else if (method.equals("GET") && target.startsWith(STREAM)) {
			stream(decode(target.substring(STREAM.length())));
		}
		else {
			sendPage("404 Not Found", "Not Found", "The requested URL " + target + " was not found.");
		}
		m_out.flush();
	}

	/**
	 * Decodes a URL-encoded path; a '+' stays a '+'.
	 */
	private static String decode(String s) {
		// URLDecoder alone would turn '+' into a space; escaping it first keeps "a+b.ts" as it is.
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/**
	 * Sends a file that lies inside one of the capture folders or the data folder's xmltvInternal
	 * folder; 404 for any other path.
	 */
	private void serveFile(String path) throws Exception {
		File file = new File(path);
		if (!file.isFile() || !isServable(file)) {
			sendPage("404 Not Found", "Not Found", "The file " + path + " was not found.");
			return;
		}
		new FileUploader(m_out, m_headers).uploadFile_Lock(file, true, "attachment; ", getContentType(file), "UTF-8", false);
	}

	/**
	 * Whether the canonical path of the file lies under a capture folder or xmltvInternal, so that
	 * ".." or links cannot reach elsewhere.
	 */
	private static boolean isServable(File file) throws IOException {
		String filePath = file.getCanonicalPath();
		List<File> folders = new ArrayList<File>();
		for (String folder : DVScheduler.getArray(DataStore.getInstance().getProperty("Capture.path", ""))) {
			folders.add(new File(folder));
		}
		folders.add(new File(DataStore.m_saveFolderData + "xmltvInternal"));
		for (File folder : folders) {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator keeps a folder /rec from admitting /recordings.
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			if (filePath.startsWith(folderPath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The type the JDK's own table gives the file name, else application/octet-stream.
	 */
	private static String getContentType(File file) {
		String contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
		return (contentType == null ? "application/octet-stream" : contentType);
	}

	/**
	 * Starts a live capture of the channel and answers with its redirect, its created file or the
	 * growing capture file. The item is aborted when the capture file has been sent or the client
	 * went away, which lets the scheduler stop the capture.
	 */
	private void stream(String channelName) throws Exception {
		DataStore store = DataStore.getInstance();
		Channel channel = store.getChannel(channelName);
		if (channel == null) {
			sendPage("404 Not Found", "Not Found", "There is no channel " + channelName + ".");
			return;
		}

		String clientName = m_headers.get("RemoteAddress");
		// Local and remote clients read different settings; the value is the name of a setting,
		// read below.
		String typeSetting = (HttpResponseServlet.isLocal(clientName) ? channel.getPreviewType() : channel.getPreviewRemoteType());
		ScheduleItem item = new ScheduleItem("Live " + channel.getName(), channel.getName(), new Date(), LIVE_DURATION, ScheduleItem.ONCE);
		item.setClientName(clientName);
		item.setCaptureType(store.getProperty(typeSetting, ""));
		item.setLive(true);
		// Added to the store before it starts, so the scheduler sees the item like any other.
		store.addScheduleItem(item);

		CaptureTask task = new CaptureTask(item);
		int status;
		// The scheduler pass starts items under the same lock, so starts never overlap.
		synchronized (DVScheduler.class) {
			status = task.startCapture();
		}
		if (status != CaptureTask.STATUS_OK) {
			// A live item that did not start is not kept.
			if (!store.m_captureTasks.containsKey(item.toString())) {
				store.removeScheduleItem(item.toString());
			}
			// 503 when no device is free, 500 for any other failure.
			sendPage(status == CaptureTask.STATUS_NO_DEVICE_AVAILABLE ? "503 Service Unavailable" : "500 Internal Server Error",
				"Live stream failed", "The live stream of " + channel.getName() + " did not start: " + item.getStatus());
			return;
		}

		String redirect = task.getRedirect();
		if (!redirect.trim().isEmpty()) {
			// Only the first entry of the redirect list is used.
			String location = DVScheduler.getArray(redirect)[0];
			m_out.write(("HTTP/1.0 302 Found\nLocation: " + location + "\nConnection: close\n\n").getBytes(StandardCharsets.UTF_8));
			return;
		}

		String createFileName = task.getCreateFileName();
		if (!createFileName.isEmpty()) {
			byte[] content = task.getCreateFileContent().getBytes(StandardCharsets.UTF_8);
			StringBuffer sb = new StringBuffer();
			sb.append("HTTP/1.0 200 OK\n");
			sb.append("Content-Type: " + task.getCreateFileType() + "\n");
			sb.append("Content-Disposition: inline; " + HttpResponseServlet.getContentDispositionFilename(createFileName, "UTF-8") + "\n");
			sb.append("Content-Length: " + content.length + "\n");
			sb.append("Connection: close\n\n");
			m_out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			m_out.write(content);
			return;
		}

		try {
			CaptureFile captureFile = task.getCaptureFile();
			File file = (captureFile.getFilenameCount() > 0 ? new File(captureFile.getFullPath()) : null);
			// Polls every 100 ms for at most 5000 ms, that is at most 50 checks.
			for (int waited = 0; file != null && !file.exists() && waited < CAPTURE_FILE_WAIT_MS; waited += 100) {
				Thread.sleep(100);
			}
			if (file == null || !file.exists()) {
				sendPage("500 Internal Server Error", "Live stream failed", "The live stream of " + channel.getName() + " wrote no capture file.");
				return;
			}
			item.log("Streaming " + file.getName() + " to " + clientName);
			new FileUploader(m_out, m_headers).uploadFile_Lock(file, true, "inline; ", getContentType(file), "UTF-8", false);
		}
		catch (IOException e) {
			// The usual end of a live stream: the client went away.
			item.log("Live stream client went away: " + e.getMessage());
		}
		finally {
			item.log("Live stream to " + clientName + " ended");
			// The redirect and created-file answers return before this try, so only the streamed
			// file aborts the item here.
			item.abort();
		}
	}

	/**
	 * Sends a small HTML page with the given status line.
	 */
	private void sendPage(String status, String title, String text) throws IOException {
		// Encoded, because the title and text echo channel names and paths from the request.
		byte[] body = ("<html><head><title>" + HtmlEncoder.encode2(title) + "</title></head><body><h1>" + HtmlEncoder.encode2(title)
			+ "</h1><p>" + HtmlEncoder.encode2(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP/1.0 " + status + "\n");
		sb.append("Content-Type: text/html; charset=UTF-8\n");
		// The length in bytes of the UTF-8 body, not in characters.
		sb.append("Content-Length: " + body.length + "\n");
		sb.append("Connection: close\n\n");
		m_out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		m_out.write(body);
	}
}
