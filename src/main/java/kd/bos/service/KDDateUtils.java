package kd.bos.service;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * Date helpers: the current time, the bounds of weeks (Monday first) and months, and parsing of
 * date strings, in the default time zone. A period starts at its first day's 00:00, and its end
 * is the first instant after it, an exclusive bound.
 */
public class KDDateUtils {

	/**
	 * HH is the 24-hour clock; text must match this pattern exactly.
	 */
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static Date now() {
		return new Date();
	}

	/** Today at 00:00. */
	public static Date today() {
		return toDate(LocalDate.now());
	}

	/** The start of the week that is offset weeks from the one holding date. */
	public static Date getTheWeekStart(int offset, Date date) {
		// with(MONDAY) moves back within the week, so a Sunday maps to the Monday six days before
		// it.
		return toDate(toLocalDate(date).with(DayOfWeek.MONDAY).plusWeeks(offset));
	}

	/** The end (exclusive) of the week that is offset weeks from the one holding date. */
	public static Date getTheWeekEnd(int offset, Date date) {
		// The end is the next week's start, so a time t is in the week when start <= t < end.
		return getTheWeekStart(offset + 1, date);
	}

	/** The start of the month that is offset months from the one holding date. */
	public static Date getTheMonthStart(int offset, Date date) {
		// The day is set to 1 before adding months, so the 31st plus one month still gives the
		// next month's first day, never a clamped day.
		return toDate(toLocalDate(date).withDayOfMonth(1).plusMonths(offset));
	}

	/** The end (exclusive) of the month that is offset months from the one holding date. */
	public static Date getTheMonthEnd(int offset, Date date) {
		return getTheMonthStart(offset + 1, date);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss"; throws KDBizException on any other text. */
	public static Date parseDateTime(String str) {
		try {
			// The text is trimmed and read in the default zone. A null str throws
			// NullPointerException from trim, not KDBizException.
			return Date.from(LocalDateTime.parse(str.trim(), DATE_TIME).atZone(ZoneId.systemDefault()).toInstant());
		} catch (DateTimeParseException e) {
			throw new KDBizException("Not a date and time (yyyy-MM-dd HH:mm:ss): " + str);
		}
	}

	/** Parses "yyyy-MM-dd" to that day's 00:00; throws KDBizException on any other text. */
	public static Date parseDate(String str) {
		try {
			// LocalDate.parse accepts only ISO yyyy-MM-dd. A null str throws NullPointerException
			// here too.
			return toDate(LocalDate.parse(str.trim()));
		} catch (DateTimeParseException e) {
			throw new KDBizException("Not a date (yyyy-MM-dd): " + str);
		}
	}

	private static LocalDate toLocalDate(Date date) {
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static Date toDate(LocalDate day) {
		// If midnight falls in a daylight-saving gap, atStartOfDay gives the first valid instant
		// of the day.
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
