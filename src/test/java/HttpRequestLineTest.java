/*
 * Calls the private readLineBytes through reflection on a request process built around an
 * unconnected socket. It feeds the method bytes with a lone CR before a CRLF, and checks the text
 * left in m_lineBuffer after each call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpRequestLineTest {

	@Test
	void carriageReturnAfterALoneCarriageReturnEndsTheNextLine() throws Exception {
		HttpRequestProcess process = new HttpRequestProcess(new Socket(), 1024, false);
		Method readLineBytes = HttpRequestProcess.class.getDeclaredMethod("readLineBytes", DataInputStream.class);
		readLineBytes.setAccessible(true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream("data\r\r\nnext\n".getBytes(StandardCharsets.UTF_8)));

		// "data\r\r\nnext\n" yields three lines: "data", then an empty line for the \r\n, then
		// "next".
		assertEquals(1, readLineBytes.invoke(process, in));
		assertEquals("data", process.m_lineBuffer.toString("UTF-8"));
		assertEquals(1, readLineBytes.invoke(process, in));
		assertEquals("", process.m_lineBuffer.toString("UTF-8"));
		assertEquals(1, readLineBytes.invoke(process, in));
		assertEquals("next", process.m_lineBuffer.toString("UTF-8"));
	}
}
