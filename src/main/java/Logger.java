/**
 * Writes the outcome of a task into a schedule item's log and, when given, into a buffer.
 */
class Logger {

	private StringBuffer m_out;
	private int m_indent;
	private ScheduleItem m_item;

	public Logger(StringBuffer out, int indent, ScheduleItem item) {
		m_out = out;
		m_indent = indent;
		m_item = item;
	}

	public void log(String s) {
		for (int i = 0; i < m_indent; i++) {
			// One tab per level: an indent of 2 puts two tabs before the text.
			s = "\t" + s;
		}
		if (m_out != null) {
			m_out.append(s).append('\n');
		}
		// An item's log takes the place of the global log; a line never goes to both.
		if (m_item != null) {
			m_item.log(s);
		}
		else {
			DVScheduler.log(s);
		}
	}
}
