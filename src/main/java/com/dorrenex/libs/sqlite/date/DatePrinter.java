package com.dorrenex.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates.
 * <p>
 * Format classes parse as well as format Strings representing formatted dates.
 * </p>
 */
public interface DatePrinter {
    /**
     * Formats an object to produce a formatted date.
     * 
     * @param obj
     *            the object to format
     * @param toAppendTo
     *            the buffer to append to
     * @param pos
     *            the field position
     * @return the buffer passed in
     */
    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos);

    /**
     * Formats a millisecond {@code long} value.
     * 
     * @param millis
     *            millisecond.
     * @return the formatted string
     */
    String format(long millis);

    /**
     * Formats a {@link Date} object.
     * 
     * @param date
     *            the date to format
     * @return the formatted string
     */
    String format(Date date);

    /**
     * Formats a {@link Calendar} object.
     * 
     * @param calendar
     *            the calendar to format
     * @return the formatted string
     */
    String format(Calendar calendar);

    /**
     * Formats a millisecond {@code long} value into the supplied
     * {@link StringBuffer}.
     * 
     * @param millis
     *            millisecond.
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(long millis, StringBuffer buf);

    /**
     * Formats a {@link Date} object into the supplied {@link StringBuffer}.
     * 
     * @param date
     *            the date to format
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Date date, StringBuffer buf);

    /**
     * Formats a {@link Calendar} object into the supplied {@link StringBuffer}.
     * 
     * @param calendar
     *            the calendar to format
     * @param buf
     *            the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Calendar calendar, StringBuffer buf);

    /**
     * Gets the pattern used by this formatter.
     * 
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible
     */
    String getPattern();

    /**
     * Gets the time zone used by this formatter.
     * 
     * @return the time zone
     */
    TimeZone getTimeZone();

    /**
     * Gets the locale used by this formatter.
     * 
     * @return the locale
     */
    Locale getLocale();
}
