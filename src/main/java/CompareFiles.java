/*
 * Orders File objects so that directories come before or after files, depending on a flag. Two
 * directories always compare equal, and two files are ordered newest first only under
 * SORT_TIME_DESCENDING.
 */
import java.io.File;
import java.util.Comparator;

class CompareFiles
	implements Comparator<Object>
{
	public final static int SORT_DEFAULT = 0;
	public final static int SORT_TIME_DESCENDING = 1;

	private boolean m_bDirectoriesAtTop = true;

	private int m_sort = SORT_DEFAULT;

	public CompareFiles(boolean bDirectoriesAtTop, int sort)
	{
		m_bDirectoriesAtTop = bDirectoriesAtTop;
		m_sort = sort;
	}

	public int compare(Object o1, Object o2)
	{
		File f1 = (File)o1;
		File f2 = (File)o2;

		if (f1.isDirectory() && !f2.isDirectory())
		{
			if (m_bDirectoriesAtTop)
				return -1;
			else return 1;
		}
		else if (!f1.isDirectory() && f2.isDirectory())
		{
			if (m_bDirectoriesAtTop)
				return 1;
			else return -1;
		}
		else if (f1.isDirectory() && f2.isDirectory())
		{
			return 0;
		}
		else
		{
			// With SORT_DEFAULT, any two files compare equal, so a stable sort keeps their
			// incoming order.
			if (m_sort == SORT_TIME_DESCENDING)
			{
				long d1 = f1.lastModified();
				long d2 = f2.lastModified();
				if (d1 == d2)
					return 0;
				else if (d1 < d2)
					return 1;
				else if (d1 > d2)
					return -1;
			}
		}

		return 0;
	}
}
