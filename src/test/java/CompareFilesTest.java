/*
 * Sorts a mixed list of two folders and three files with CompareFiles. The tests check that the
 * folder flag puts the folders before or after the files and that the sort mode sets the order of
 * the files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of CompareFiles: the order of a folder listing.
 */
class CompareFilesTest
{
	@TempDir
	Path m_tmp;

	private File file(String name, long modifiedSeconds) throws Exception
	{
		File file = Files.writeString(m_tmp.resolve(name), name).toFile();
		// Times are given in seconds and converted to milliseconds; the assert stops the test if
		// the file system refuses the time, which would leave the order check meaningless.
		assertTrue(file.setLastModified(modifiedSeconds * 1000));
		return file;
	}

	private List<File> listing() throws Exception
	{
		File old = file("old.ts", 1000);
		File dirB = Files.createDirectory(m_tmp.resolve("b")).toFile();
		File newest = file("new.ts", 3000);
		File mid = file("mid.ts", 2000);
		File dirA = Files.createDirectory(m_tmp.resolve("a")).toFile();
		// The list is in neither name nor time order, old, b, new, mid, a, so no expected result
		// matches it by chance.
		return new ArrayList<File>(Arrays.asList(old, dirB, newest, mid, dirA));
	}

	private static List<String> names(List<File> files)
	{
		List<String> names = new ArrayList<String>();
		for (File file : files)
			names.add(file.getName());
		return names;
	}

	@Test
	void foldersFirstThenNewestFirst() throws Exception
	{
		List<File> files = listing();
		files.sort(new CompareFiles(true, CompareFiles.SORT_TIME_DESCENDING));
		// The folders stay in their listing order, b before a.
		assertEquals(List.of("b", "a", "new.ts", "mid.ts", "old.ts"), names(files));
	}

	@Test
	void foldersLastAndDefaultSortKeepsFileOrder() throws Exception
	{
		List<File> files = listing();
		files.sort(new CompareFiles(false, CompareFiles.SORT_DEFAULT));
		// With the default mode the files keep their listing order old, new, mid, and the folders
		// move to the end.
		assertEquals(List.of("old.ts", "new.ts", "mid.ts", "b", "a"), names(files));
	}
}
