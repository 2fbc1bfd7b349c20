/*
 * Checks DateUtil's HTTP date formatting and parsing, and that FileUploader answers a ranged
 * request whose If-Range is not a date with the whole file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DateUtilTest {

	@Test
	void formattedDateReadsBackInEachHttpForm() {
		// 784111777000 milliseconds after the epoch is the instant the next line expects, Sunday
		// 06 Nov 1994 08:49:37 GMT.
		Date date = new Date(784111777000L);

		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtil.formatDate(date));
		assertEquals(date, DateUtil.parseDate(DateUtil.formatDate(date)));
		// The same instant is given in the day-name form with a two-digit year, then in the
		// asctime form with a space-padded day, and both must parse to the same Date.
		assertEquals(date, DateUtil.parseDate("Sunday, 06-Nov-94 08:49:37 GMT"));
		assertEquals(date, DateUtil.parseDate("Sun Nov  6 08:49:37 1994"));
	}

	@Test
	void ifRangeThatIsNoDateGivesTheWholeFile(@TempDir Path folder) throws Exception {
		File file = Files.write(folder.resolve("rec.ts"), "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII)).toFile();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Range", "bytes=0-9");
		headers.put("If-Range", "not a date");
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Range asks for the first ten bytes, but the If-Range value cannot be parsed as a date.
		new FileUploader(out, headers).uploadFile_Lock(file, false, "attachment; ", "video/mp2t", "UTF-8", false);

		String response = out.toString(StandardCharsets.US_ASCII);
		assertTrue(response.startsWith("HTTP/1.1 200 OK"));
		// The response ends with the blank line after the headers, followed by all twenty bytes.
		assertTrue(response.endsWith("\n\n0123456789abcdefghij"));
	}
}
