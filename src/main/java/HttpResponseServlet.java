import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;

/**
 * Helpers of the web answers: the file name of a Content-Disposition header and whether a client
 * is this machine.
 */
class HttpResponseServlet {

	/**
	 * Punctuation that RFC 5987 lets stand unescaped in a filename* value.
	 */
	private static final String ATTR_CHARS = "!#$&+-.^_`|~";

	/**
	 * The <code>filename=</code> part of a Content-Disposition header. A name that is not plain
	 * ASCII gets an ASCII fallback and the RFC 5987 form <code>filename*=UTF-8''...</code>
	 * (RFC 6266) in the given encoding.
	 */
	public static String getContentDispositionFilename(String name, String enc) {
		StringBuilder fallback = new StringBuilder();
		boolean bAscii = true;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control and non-ASCII characters become '_' in the fallback and add the filename*
			// form.
			if (c < 0x20 || c > 0x7e) {
				bAscii = false;
				fallback.append('_');
			}
			else {
				// Quote and backslash are escaped inside the quoted string.
				if (c == '"' || c == '\\') {
					fallback.append('\\');
				}
				fallback.append(c);
			}
		}
		String result = "filename=\"" + fallback + "\"";
		if (bAscii) {
			return result;
		}
		StringBuilder encoded = new StringBuilder();
		for (byte b : name.getBytes(Charset.forName(enc))) {
			// Masking keeps bytes above 0x7F positive; "é" in UTF-8 becomes "%C3%A9".
			int c = b & 0xff;
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || ATTR_CHARS.indexOf(c) > -1) {
				encoded.append((char) c);
			}
			else {
				encoded.append(String.format("%%%02X", c));
			}
		}
		return result + "; filename*=" + enc + "''" + encoded;
	}

	/**
	 * Whether the client is this machine: no name, a loopback address or one of its own.
	 */
	public static boolean isLocal(String clientName) {
		if (clientName == null || clientName.isEmpty()) {
			// A request with no client address counts as local.
			return true;
		}
		try {
			InetAddress address = InetAddress.getByName(clientName);
			// The name may need a DNS lookup; an address of any of the machine's own interfaces
			// counts as local.
			return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
		}
		catch (Exception e) {
			// A name that cannot be resolved counts as remote.
			return false;
		}
	}
}
