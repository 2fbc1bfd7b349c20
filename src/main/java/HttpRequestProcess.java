import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.regex.Pattern;

class HttpRequestProcess implements Runnable {

    /**
     * The letters of a lower-case header name that start a word, as in "content-length".
     */
    private static final Pattern HEADER_WORD_START = Pattern.compile("(^|-)([a-z])");

    /**
     * Header names are case-insensitive; they are kept in the form "Content-Length".
     */
    static String headerName(String name) {
        // Lower-cases the name, then upper-cases each letter at the start or after a hyphen, e.g.
        // "content-LENGTH" becomes "Content-Length", so lookups need only one spelling.
        return HEADER_WORD_START.matcher(name.toLowerCase()).replaceAll(m -> m.group(1) + m.group(2).toUpperCase());
    }

    private Socket m_socket = null;
    private HashMap<String, String> m_headers = new HashMap<>();
    private boolean m_bLogConnection;

    HttpRequestProcess(final Socket socket, int sendBufferSize, boolean bLogConnection) {
        m_socket = socket;
        m_bLogConnection = bLogConnection;
        try {
            m_socket.setSendBufferSize(sendBufferSize);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * How the last line ended: 0 for LF, 1 for a lone CR, 2 for CRLF or a CR at end of stream, 3
     * for end of stream with no line ending.
     */
    private int m_lineEndCharacters = -1;
    private int m_pendingCharacter = -1;
    ByteArrayOutputStream m_lineBuffer = new ByteArrayOutputStream();
    
 // Reads a line from the input stream. Returns 1 if a line was read, 0 at end of stream.
	private int readLineBytes(DataInputStream in) throws Exception {
		int b;
		m_lineBuffer.reset();
		while (true) {
			// A character kept after a lone carriage return is read first, so it can end a line too.
			if (m_pendingCharacter != -1) {
				b = m_pendingCharacter;
				m_pendingCharacter = -1;
			} else {
				b = in.read();
			}
			switch (b) {
			case -1:
				if (m_lineBuffer.size() > 0) {
					m_lineEndCharacters = 3;
					return 1;
				}
				return 0;
			case 10:
				m_lineEndCharacters = 0;
				return 1;
			case 13:
				// One byte past the CR is needed to tell CRLF from a lone CR; a byte that is
				// neither LF nor end of stream is kept for the next call.
				int b2 = in.read();
				if (b2 == 10 || b2 == -1) {
					m_lineEndCharacters = 2;
				} else {
					// Carriage return without line feed; keep the next
					// character for the following line.
					m_lineEndCharacters = 1;
					m_pendingCharacter = b2;
				}
				return 1;
			default:
				m_lineBuffer.write(b);
				break;
			}
		}
	}

	// Reads at most contentLength bytes of content from the input stream.
	private static byte[] readContent(DataInputStream in, int contentLength) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] ba = new byte[2048];
		int bytesRead = 0;
		while (bytesRead < contentLength) {
			// Never asks for more than what remains, so no byte beyond contentLength is consumed;
			// a short stream yields fewer bytes.
			int bRead = in.read(ba, 0, Math.min(ba.length, contentLength - bytesRead));
			if (bRead == -1) {
				break;
			}
			bytesRead += bRead;
			content.write(ba, 0, bRead);
		}
		return content.toByteArray();
	}

	// Reads a line from the input stream. Returns null if there is no data.
	private String readLine(DataInputStream in) throws Exception {
		if (readLineBytes(in) == 1) {
			return m_lineBuffer.toString("UTF-8");
		} else {
			return null;
		}
	}

    @Override
    public void run() {

        String line = "";
        try {
            InputStream in = m_socket.getInputStream();

            DataInputStream dataIn = new DataInputStream(new BufferedInputStream(in));

            OutputStream out = m_socket.getOutputStream();
            line = readLine(dataIn);
            String headerLine = line;
            // The first line is the request line and is not parsed as a header; the header block
            // ends at the first empty line or at end of stream.
            while (headerLine != null && !headerLine.equals("")) {
                headerLine = readLine(dataIn);
                int pos = headerLine == null ? -1 : headerLine.indexOf(": ");
                if (pos > 0) {
                    // Lines without ": " after at least one character are ignored; a repeated
                    // header name keeps its last value.
                    m_headers.put(headerName(headerLine.substring(0, pos)), headerLine.substring(pos + 2, headerLine.length()));
                }
            }
            // The byte kept after a lone CR that ended the header block is the body's first byte.
            if (m_pendingCharacter != -1) {
                dataIn = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {(byte) m_pendingCharacter}), dataIn));
                m_pendingCharacter = -1;
            }

            String remoteAddress = m_socket.getInetAddress().getHostAddress();
            String hostAddress = m_socket.getLocalAddress().getHostAddress();
            if (m_bLogConnection) {
                DVScheduler.log(remoteAddress + " port " + m_socket.getPort() + " to " + hostAddress + " port " + m_socket.getLocalPort() + " " + line);
            }
            // Put after the client headers, so these values are the ones kept.
            m_headers.put("RemoteAddress", remoteAddress);
            m_headers.put("HostAddress", hostAddress);
            m_headers.put("HostName", m_socket.getLocalAddress().getHostName());

            // Read content if available
            int contentLength = 0;
            String contentLengthStr = m_headers.get("Content-Length"); 
            if (contentLengthStr != null) {
            	try {
            		// A non-numeric, overflowing or negative Content-Length leaves no body to
            		// read.
            		contentLength = Integer.parseInt(contentLengthStr);
            	} catch (Exception e) {}
            }
            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
            boolean multipart = false;
            if (contentLength > 0) {
                String contentType = m_headers.get("Content-Type");
                if (contentType != null && contentType.contains("multipart/form-data")) {
                    multipart = true;
                    // The whole body is buffered first, then split into lines.
                    DataInputStream bodyIn = new DataInputStream(
                            new ByteArrayInputStream(readContent(dataIn, contentLength)));
                    // read until data header lines have been read
                    boolean readDataContent = false;
                    // The boundary may be quoted and followed by other parameters.
                    String boundaryText = "--"+contentType.substring(contentType.indexOf("boundary=")+9).split(";")[0].trim().replace("\"", "");
                    // E.g. boundary=abc gives "--abc" and a closing line of "--abc--".
                    String endBoundary = boundaryText + "--";
                    // A line ending is written only once another line follows, so the ending just
                    // before the closing boundary is left out; a line that ended at end of stream
                    // adds nothing.
                    int endCharacters = -1;

                    while (readLineBytes(bodyIn) != 0) {
                    	String lineStr = m_lineBuffer.toString("UTF-8");
                        if (lineStr.equals(endBoundary)) {
                            break;
                        } 
                        
                        // Include last line ending in content
                        switch (endCharacters) {
                        case 0:
                        	contentStream.write(10);
                        	break;
                        case 1:
                        	contentStream.write(13);
                        	break;
                        case 2:
                        	contentStream.write(13);
                        	contentStream.write(10);
                        	break;
                        }
                        
                        // Lines up to the first empty line are the boundary and part headers and
                        // are skipped.
                        if (readDataContent) {
                        	m_lineBuffer.writeTo(contentStream);
                        	endCharacters = m_lineEndCharacters;
                        } else if (lineStr.isEmpty()) {
                            readDataContent = true;
                        }
                    }
                } else {
                	// read content up to the content length
                	int bRead;
                	int bytesRead = 0;
                	byte[] ba = new byte[2048];
                	while (bytesRead < contentLength) {
                		if ((bRead = dataIn.read(ba)) == -1) {
                            break;
                		} else {
                			bytesRead += bRead;
                            contentStream.write(ba, 0, bRead);
                		}
                	}
                }
                
                // Discard any data that remains.
                while (in.available() > 0) {
					// available() counts only bytes already received, so this does not wait for
					// more.
					readLine(dataIn);
                }
            } 
            
            if (line == null) {
                DVScheduler.log("Worker RequestObject: null HTTP request");
            } else {
                Thread.currentThread().setName(line == null ? "???" : line);

                // Unsecure download is allowed only when the web GUI is not on protocol 1
                boolean unsecureDownload = false;
                DataStore ds = DataStore.getInstance();
                if (ds.isAllowUnsecureDownload() && ds.getWebGuiProtocol() != 1) {
                    unsecureDownload = true;
                }
                HttpResponse res = new HttpResponse(line, m_headers, contentStream, out, multipart);
                res.sendResponseData(unsecureDownload);
            }

        } catch (Exception e) {
            DVScheduler.log("Worker RequestObject Exception: " + line);
            e.printStackTrace();
        } finally {
            // Runs after success and after failure, so the socket is always closed.
            try {
            	// Close and exit
                m_socket.close();
            } catch (Exception e2) {
            }
        }
    }
}
