import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * One programme of the guide: its name (the XMLTV title), description, categories and times.
 */
class GuideItem implements Serializable {
	/**
	 * Changing this makes items serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String m_name;
	private String m_description;
	private Date   m_start;
	private Date   m_stop;
	private Vector<String> m_categories;
	/**
	 * Names of the favourites that matched this item; cleared when they are matched again.
	 */
	private Vector<String> m_favoriteFlaggers = new Vector<String>();

	/**
	 * An empty item; EpgChannel.getEmptyItem sets its times.
	 */
	public GuideItem() {
		// The times stay null until set, so getStart and getStop return null before that.
		this("", "", null, null, new Vector<String>());
	}

	public GuideItem(String name, String description, Date start, Date stop, Vector<String> categories) {
		m_name        = name;
		m_description = description;
		m_start       = start;
		m_stop        = stop;
		// The vector is kept, not copied; later changes by the caller show in this item.
		m_categories  = categories;
	}

	public String getName() {
		return m_name;
	}

	public String getDescription() {
		return m_description;
	}

	public Date getStart() {
		return m_start;
	}

	public Date getStop() {
		return m_stop;
	}

	public void setStart(Date start) {
		m_start = start;
	}

	public void setStop(Date stop) {
		m_stop = stop;
	}

	public Vector<String> getCategories() {
		return m_categories;
	}

	public void clearFavoriteFlaggers() {
		m_favoriteFlaggers.clear();
	}

	public void setNameToUpperCase() {
		// Uses the default locale, so the result can differ between machines (the Turkish dotted
		// I).
		m_name = m_name.toUpperCase();
	}

	public void setNameToLowerCase() {
		m_name = m_name.toLowerCase();
	}

	/**
	 * Upper case for the first letter of each word, lower case for the rest: "THE news AT ten"
	 * becomes "The News At Ten".
	 */
	public void setNameToTitleCase() {
		StringBuilder sb = new StringBuilder(m_name.length());
		boolean bWordStart = true;
		for (int i = 0; i < m_name.length(); i++) {
			char c = m_name.charAt(i);
			sb.append(bWordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// Only whitespace starts a word: "o'neil-SMITH" becomes "O'neil-smith".
			bWordStart = Character.isWhitespace(c);
		}
		m_name = sb.toString();
	}
}
