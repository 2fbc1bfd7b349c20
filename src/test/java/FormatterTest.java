import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests of Formatter: command lines, file and directory names and URLs.
 */
class FormatterTest
{
	@Test
	void commandLineIsSplitIntoArguments()
	{
		// Quotes group words, a doubled quote inside quotes is one literal quote, "" becomes a
		// single space, and runs of spaces only separate.
		assertEquals(List.of("engine", "a b", "say \"hi\"", " ", "x\"y", "last"),
			Formatter.parseCommand("  engine   \"a b\" \"say \"\"hi\"\"\" \"\" \"x\"\"y\" last  "));
	}

	@Test
	void tooShortCommandGivesNullAndEmptyLastArgumentIsKept()
	{
		assertNull(Formatter.parseCommand(null));
		// A single argument is too short and gives null.
		assertNull(Formatter.parseCommand("  x  "));
		// an empty last argument is kept as a space
		assertEquals(List.of("a", " "), Formatter.parseCommand("a \"\"", false));
	}

	@Test
	void fileAndDirectoryNamesLoseReservedCharacters()
	{
		// Outer spaces are trimmed; : / < > | \ become '-', * and ? become '#', and a double quote
		// becomes '.
		assertEquals("News- a-b#c#d'e-f-g!h-i", Formatter.formatFilename("  News: a/b*c?d\"e<f>g|h\\i "));
		// a directory keeps its separators and gets no trailing dot
		assertEquals("rec/News-/day._", Formatter.formatDirectory(" rec/News:/day. "));
		assertEquals("C:/rec/#", Formatter.formatDriveDirectory("C:/rec/?"));
	}

	@Test
	void urlIsEncodedAsUtf8WithSpacesAsPercent20() throws Exception
	{
		String encoded = Formatter.encodeURL_UTF8("a b+c/é&");
		assertEquals("a%20b%2Bc%2F%C3%A9%26", encoded);
		assertEquals("a b+c/é&", Formatter.decodeURL_UTF8E(encoded));
		// A '+' is left as it is when decoding, unlike in form decoding.
		assertEquals("a b+c", Formatter.decodeURL_UTF8E("a%20b+c"));
	}
}
