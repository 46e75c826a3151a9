/*
 * Formats and parses dates with three fixed patterns or a given one; null in gives null out.
 */
package ctd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具
 */
public class T {
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat per call means no instance of that class, which is not
		// thread-safe, is ever shared between threads.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	public static String formatDate(Date date) {
		return format(date, DATE_FORMAT);
	}

	public static Date parse(String s, String pattern) throws ParseException {
		// DateFormat.parse reads from the start and may leave trailing text unread, so parseDate
		// also accepts a date-and-time string and drops its time.
		return s == null ? null : new SimpleDateFormat(pattern).parse(s);
	}

	public static Date parseDate(String s) throws ParseException {
		return parse(s, DATE_FORMAT);
	}

	public static Date parseTime(String s) throws ParseException {
		return parse(s, TIME_FORMAT);
	}

	public static Date parseDateTime(String s) throws ParseException {
		return parse(s, DATETIME_FORMAT);
	}
}
