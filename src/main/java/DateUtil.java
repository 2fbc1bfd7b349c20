import java.util.Date;
class DateUtil {
	public static String formatDate(Date d) { return null; /* SKELETON */ }
	public static Date parseDate(String s) { return null; }
}
