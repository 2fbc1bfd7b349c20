/**
 * Escapes text for display in an HTML page.
 */
class HtmlEncoder {

	/**
	 * The text with &amp; &lt; &gt; &quot; and ' escaped and each line break shown as &lt;br&gt;.
	 */
	public static String encode2(String s) {
		// A null text throws here.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		// Line breaks go through DVScheduler.checkBreaks first; each '\n' that remains becomes a
		// <br>.
		String text = DVScheduler.checkBreaks(s);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// A numeric reference, which HTML 4 reads too, unlike &apos;.
				sb.append("&#39;");
				break;
			case '\n':
				sb.append("<br>\n");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
