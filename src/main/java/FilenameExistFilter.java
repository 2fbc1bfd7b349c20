import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of a folder that have the given base name, whatever their extension, so a
 * capture name already used by "Show.ts" or "Show.xml" counts as taken.
 */
class FilenameExistFilter implements FilenameFilter {

	private String m_name;

	public FilenameExistFilter(String name) {
		m_name = name;
	}

	public boolean accept(File dir, String name) {
		// "Show" matches "Show.ts" and "Show.part.ts" but not "Shows.ts"; names are compared
		// case-sensitively.
		return name.equals(m_name) || name.startsWith(m_name + ".");
	}
}
