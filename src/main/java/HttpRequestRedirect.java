/*
 * Answers one plain-socket HTTP request: it reads the request line and headers, then either serves
 * a listed download or stream path directly through HttpResponse or replies with a 302 redirect to
 * the same host on the HTTPS port. Header names are normalised with HttpRequestProcess.headerName,
 * and the socket is closed when run ends.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

class HttpRequestRedirect implements Runnable {

    private Socket m_socket = null;
    private int m_httpsPort = -1;
    private boolean m_bLogConnection;
    private boolean m_bAllowUnsecureDownload; 

    HttpRequestRedirect(final Socket socket, int httpsPort, boolean allowUnsecureDownload, int sendBufferSize,
			boolean bLogConnection) {
        m_socket = socket;
        m_bAllowUnsecureDownload = allowUnsecureDownload;
        m_bLogConnection = bLogConnection;
        try {
			m_socket.setSendBufferSize(sendBufferSize);
		} catch (SocketException e) {
			e.printStackTrace();
		}
        m_httpsPort = httpsPort;
    }

    @Override
    public void run() {

        String line = null;
        try {
            InputStream in = m_socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            OutputStream out = m_socket.getOutputStream();

            // Parse headers into HashMap
            line = reader.readLine();
            int pos = line.indexOf(" ");
            // The path lies between the first two spaces; for "GET /a HTTP/1.1", pos is 3, the
            // next space from index 5 is at 6, and the result is "/a".
            String requestFile = line.substring(pos + 1, line.indexOf(" ", pos + 2));
            HashMap<String, String> headers = new HashMap<String, String>(); 
            String headerLine;
            do {
            	headerLine = reader.readLine();
                // Headers are read up to the blank line or end of stream; a line with no ": ", or
                // one starting with it, is skipped.
                pos = headerLine == null ? -1 : headerLine.indexOf(": ");
                if (pos > 0) {
                    headers.put(HttpRequestProcess.headerName(headerLine.substring(0, pos)), headerLine.substring(pos + 2, headerLine.length()));
                }
            } while (headerLine != null && !headerLine.equals(""));

            String remoteAddress = m_socket.getInetAddress().getHostAddress();
            String hostAddress = m_socket.getLocalAddress().getHostAddress();
            if (m_bLogConnection) {
                DVScheduler.log(remoteAddress + ":" + m_socket.getPort() + " to " + hostAddress + ":" + m_socket.getLocalPort() + " " + line);
            }
            // These entries are put after parsing, so they replace any client header with the same
            // name.
            headers.put("RemoteAddress", remoteAddress);
            headers.put("HostAddress", hostAddress);
            headers.put("HostName", m_socket.getLocalAddress().getHostName());
            
            // Direct serving needs both the allow flag and one of the listed path prefixes; every
            // other request is redirected.
            if (m_bAllowUnsecureDownload &&
            	   (requestFile.startsWith("/servefile/") || 
            		requestFile.startsWith("/servefile2/") ||
            		requestFile.startsWith("/stream/") ||
            		requestFile.startsWith("/stream2/") ||
            		requestFile.startsWith("/streamU/") ||
            		requestFile.startsWith("/streamU2/") ||
            		requestFile.startsWith("/playlistFile/") ||
            		requestFile.startsWith("/playlist/")) )
            {
                // Content is null because no request body is read on this path.
                HttpResponse res = new HttpResponse(line, headers, null, out, false);
                res.sendResponseData(m_bAllowUnsecureDownload);
            } else {
                // Without a Host header (HTTP/1.0) the address the client connected to is used.
                String httpHost = headers.getOrDefault("Host", hostAddress);
                // The port is cut from the host, so "example.org:8080" becomes "example.org".
                pos = httpHost.lastIndexOf(":");
                if (pos > -1) {
                	httpHost = httpHost.substring(0, pos);
                }
                String response = "HTTP/1.0 302 Moved Temporarily\nLocation: https://" + httpHost + ":" + m_httpsPort + requestFile + "\n\n";
                out.write(response.getBytes());
            }

        } catch (Exception e) {
            DVScheduler.log("Worker RequestRedir Exception: " + line);
            e.printStackTrace();
        } finally {
            // Reached on every path, including after a logged exception, so each connection
            // carries exactly one request.
            try {
            	// Close and exit
                m_socket.close();
            } catch (Exception e2) {
            }
        }
    }
}
