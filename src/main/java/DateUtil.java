import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses HTTP dates: RFC 1123 out, RFC 1123, RFC 1036 or asctime in, all in GMT.
 */
class DateUtil {

	/**
	 * Dates go out only in this form, and it is also tried first when reading.
	 */
	private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
	private static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";

	private static final String[] PARSE_PATTERNS = { PATTERN_RFC1123, PATTERN_RFC1036, PATTERN_ASCTIME };

	/**
	 * The date in RFC 1123 form, for example "Sun, 06 Nov 1994 08:49:37 GMT".
	 */
	public static String formatDate(Date date) {
		return newFormat(PATTERN_RFC1123).format(date);
	}

	/**
	 * Reads a date in any of the three HTTP forms.
	 * @throws IllegalArgumentException when the text is in none of them.
	 */
	public static Date parseDate(String s) {
		String text = s.trim();
		for (String pattern : PARSE_PATTERNS) {
			try {
				// The first pattern that parses wins. Strict parsing rejects values like day 32
				// instead of rolling them over.
				return newFormat(pattern).parse(text);
			}
			catch (ParseException e) {
			}
		}
		throw new IllegalArgumentException("Not an HTTP date: " + s);
	}

	// SimpleDateFormat is not thread safe, so each call gets its own.
	private static SimpleDateFormat newFormat(String pattern) {
		// Locale.US keeps day and month names in English whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		format.setLenient(false);
		return format;
	}
}
