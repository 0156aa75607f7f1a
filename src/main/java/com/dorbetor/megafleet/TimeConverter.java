/*
 * Turns millisecond timestamps and minute counts into display text: relative phrases ("N hours",
 * "N minutes") from Android plural resources, absolute dates from format patterns, day and year
 * numbers, and a parsed server date-time string. Each method is static and stands alone. The three
 * formatter fields are single static instances that every call shares.
 */
package com.dorbetor.megafleet;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeConverter {

	public static final long MINUTES_IN_HOUR = 60;
	public static final long MINUTES_IN_DAY = 1440;

	public static final long MILLIS_IN_MINUTE = 60 * 1000;
	public static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
	/**
	 * One day is 86,400,000 ms.
	 */
	public static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;

	public static String convertLastUpdateDate(Context context, long lastUpdateMilliseconds) {
		return convertLastUpdateDate(context, lastUpdateMilliseconds, context.getString(R.string.absolute_time_format));
	}

	/**
	 * The format is used only when the update is a full day or more in the past.
	 */
	public static String convertLastUpdateDate(Context context, long lastUpdateMilliseconds, String absoluteTimeFormat) {
		// All three counts are truncated from the same delay. For example, 2h30m gives days 0,
		// hours 2 and minutes 150, so the hours branch yields the "2 hours" plural.
		long lastMessageDelay = System.currentTimeMillis() - lastUpdateMilliseconds;
		int days = (int) (lastMessageDelay / MILLIS_IN_DAY);
		int hours = (int) (lastMessageDelay / MILLIS_IN_HOUR);
		int minutes = (int) (lastMessageDelay / MILLIS_IN_MINUTE);

		String result;

		// Any delay of 24 hours or more switches from relative text to an absolute date, formatted
		// in the default time zone.
		if (days > 0){
			// more than one day ago

			SimpleDateFormat lastUpdatedDateFormat = new SimpleDateFormat(absoluteTimeFormat);
			Date date = new Date(lastUpdateMilliseconds);

			result = lastUpdatedDateFormat.format(date);
		}else if (hours > 0) {
			// more than one hour and less than one day ago
			result = context.getResources().getQuantityString(R.plurals.relative_time_format_hours, hours, hours);
		}
		else {
			// A delay under one minute uses its own string instead of a plural with 0.
			if (minutes == 0){
				result = context.getResources().getString(R.string.relative_time_format_minutes_zero);
			}
			else {
				result = context.getResources().getQuantityString(R.plurals.relative_time_format_minutes, minutes, minutes);
			}

		}

		return result;
	}

	public static String getStringForMinutesSinceLastUpdate(Context context, long minutesSinceLastUpdate){
		// Unlike the millisecond overload, a day or more still gives relative text. For example,
		// 1500 gives days 1, and 90 gives days 0 and hours 1.
		int days = (int) (minutesSinceLastUpdate / MINUTES_IN_DAY);
		int hours = (int) (minutesSinceLastUpdate / MINUTES_IN_HOUR);
		int minutes = (int) minutesSinceLastUpdate;

		return days > 0 ?
				context.getResources().getQuantityString(R.plurals.relative_time_format_days, days, days):
				hours > 0?
						context.getResources().getQuantityString(R.plurals.relative_time_format_hours, hours, hours):
						minutesSinceLastUpdate == 0?
								context.getResources().getString(R.string.relative_time_format_minutes_zero):
								context.getResources().getQuantityString(R.plurals.relative_time_format_minutes, minutes, minutes);
	}

	/**
	 * Counts whole days since the epoch in UTC, not the local time zone. For example, 1.5 days of
	 * millis gives 1.
	 */
	public static int getDayNumber(long dateInMilliseconds){
		return (int) (dateInMilliseconds / MILLIS_IN_DAY);
	}

	public static int getYear(long dateInMilliseconds){
		// The calendar uses the default time zone and locale, so the year can differ from the UTC
		// year near New Year.
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(dateInMilliseconds);

		return calendar.get(Calendar.YEAR);
	}

	/**
	 * Locale.US fixes English month names, e.g. "March 05".
	 */
	private static final SimpleDateFormat GROUP_MESSAGES_DATA_HEADER = new SimpleDateFormat("MMMM dd", Locale.US);
	private static final SimpleDateFormat GROUP_MESSAGES_DATA_HEADER_WITH_YEAR = new SimpleDateFormat("yyyy MMMM dd", Locale.US);
	public static String getMessagesDateWithYear(long dateInMilliseconds){
		return GROUP_MESSAGES_DATA_HEADER_WITH_YEAR.format(dateInMilliseconds);
	}

	public static String getMessagesDate(long dateInMilliseconds){
		return GROUP_MESSAGES_DATA_HEADER.format(dateInMilliseconds);
	}

	private static final SimpleDateFormat RESPONSE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * The pattern has no zone, so the string is parsed as local time. The default zone's offset at
	 * the current instant is then added: at UTC+2 that adds 7,200,000 ms.
	 */
	public static long getDateTimeInMillisecondsByString(String dateTimeString) throws ParseException {
		TimeZone currentTimezone = TimeZone.getDefault();

		int finalTimezoneOffset = currentTimezone.getOffset(new Date().getTime());
		return RESPONSE_DATE_FORMAT.parse(dateTimeString).getTime() + finalTimezoneOffset;
	}
}
