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
		Method readLine2 = HttpRequestProcess.class.getDeclaredMethod("readLine2", DataInputStream.class);
		readLine2.setAccessible(true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream("data\r\r\nnext\n".getBytes(StandardCharsets.UTF_8)));

		assertEquals(1, readLine2.invoke(process, in));
		assertEquals("data", process.m_outStream.toString("UTF-8"));
		assertEquals(1, readLine2.invoke(process, in));
		assertEquals("", process.m_outStream.toString("UTF-8"));
		assertEquals(1, readLine2.invoke(process, in));
		assertEquals("next", process.m_outStream.toString("UTF-8"));
	}
}
