/*
 * Checks FileUploader's Range handling and open-file detection against a 100-byte file of
 * repeating A to Z. Each request passes a header map holding only Range and sends
 * uploadFile_Lock's output to memory. The output is read back as ISO-8859-1, so each byte becomes
 * one char. The last test holds the file open from sleep processes, once for reading and once for
 * appending, which needs a Unix-like system.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUploaderTest {

	@TempDir
	Path m_folder;

	private File m_file;

	@BeforeEach
	void setUp() throws Exception {
		DataStore.setSaveFolder(m_folder.toString());
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// Byte i is 'A' + i % 26, so byte 27 is 'B'.
			data[i] = (byte) ('A' + i % 26);
		}
		m_file = Files.write(m_folder.resolve("rec.ts"), data).toFile();
	}

	private String get(String range) throws Exception {
		return get(range, false);
	}

	private String get(String range, boolean bCheckOpen) throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Range", range);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FileUploader(out, headers).uploadFile_Lock(m_file, bCheckOpen, "attachment; ", "video/mpeg", "UTF-8", false);
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void multiRangeSendsEachPartFromItsOwnStartUnderOneContentType() throws Exception {
		String response = get("bytes=10-20,0-");
		// The head ends at the first blank line; the uploader ends its header lines with a single
		// \n.
		String head = response.substring(0, response.indexOf("\n\n"));

		assertTrue(response.startsWith("HTTP/1.1 206"));
		// A limit of -1 keeps trailing empty parts, so the part count minus one is the number of
		// Content-Type occurrences; parts have their own headers only after the head.
		assertEquals(1, head.split("Content-Type:", -1).length - 1);
		assertTrue(head.contains("Content-Type: multipart/byteranges"));
		String whole = new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.ISO_8859_1);
		// The range 10-20 is inclusive, 11 bytes, hence substring(10, 21).
		assertTrue(response.contains("Content-Range: bytes 10-20/100\n\n" + whole.substring(10, 21) + "\n"));
		// The open range 0- runs to the last byte, 0-99 of 100.
		assertTrue(response.contains("Content-Range: bytes 0-99/100\n\n" + whole + "\n--"));
	}

	@Test
	void suffixLongerThanTheFileMeansTheWholeFile() throws Exception {
		String response = get("bytes=-200");

		// A suffix of 200 bytes is longer than the 100-byte file, so the range is clamped to the
		// whole file.
		assertTrue(response.contains("Content-Range: bytes 0-99/100"));
		assertTrue(response.contains("Content-Length: 100"));
		assertTrue(response.endsWith("\n\n" + new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.ISO_8859_1)));
	}

	@Test
	void fileOnlyReadByAnotherProcessIsServedAsFinished() throws Exception {
		// sleep's standard input is the file, so another process holds it open only for reading.
		Process reader = new ProcessBuilder("sleep", "10").redirectInput(m_file).start();
		try {
			// A file held only by a reader is not counted as open and is served normally.
			assertTrue(get("bytes=0-9", true).startsWith("HTTP/1.1 206"));
		}
		finally {
			reader.destroy();
		}
		// Appending output opens the file for writing, which isFileOpen must report.
		Process writer = new ProcessBuilder("sleep", "10").redirectOutput(ProcessBuilder.Redirect.appendTo(m_file)).start();
		try {
			assertTrue(FileUploader.isFileOpen(m_file));
		}
		finally {
			writer.destroy();
		}
	}
}
