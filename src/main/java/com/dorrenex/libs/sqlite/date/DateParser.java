package com.dorrenex.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date parser.
 * <p>
 * Format classes parse as well as format Strings representing formatted dates.
 * </p>
 */
public interface DateParser {

    /**
     * Parse a formatted date string according to the format.
     * <p>
     * Upon success, the ParsePosition
     * index is updated to indicate how much of the source text was consumed.
     * Upon parsing failure, ParsePosition error index is updated to the offset
     * of the source text which does not match the supplied format.
     * </p>
     * 
     * @param source
     *            A {@link String} whose beginning should be parsed.
     * @param pos
     *            the parse position
     * @return a {@code Date} parsed from the string
     */
    public Date parse(String source, ParsePosition pos);

    /**
     * Parses text from the beginning of the given string to produce a date. The
     * method may not use the entire text of the given string.
     * <p>
     * See the {@link #parse(java.lang.String, java.text.ParsePosition)} method
     * for more information on date parsing.
     * </p>
     * 
     * @param source
     *            A {@code String} whose beginning should be parsed.
     * @return a {@code Date} parsed from the string.
     * @throws ParseException
     *             if the beginning of the specified string cannot be parsed.
     */
    public Date parse(String source) throws ParseException;

    /**
     * Parses a date/time string according to the given parse position.
     * 
     * @param source
     *            A {@link String} whose beginning should be parsed.
     * @param pos
     *            the parse position
     * @return a {@code Date}/{@code Calendar} parsed from the string
     */
    public Object parseObject(String source, ParsePosition pos);

    /**
     * Parses text from the beginning of the given string to produce a
     * date/time.The method may not use the entire text of the given string.
     * <p>
     * See the {@link #parse(java.lang.String, java.text.ParsePosition)} method
     * for more information on date parsing.
     * </p>
     * 
     * @param source
     *            A {@code String} whose beginning should be parsed.
     * @return a {@code Date}/{@code Calendar} parsed from the string
     * @throws ParseException
     *             if the beginning of the specified string cannot be parsed.
     */
    public Object parseObject(String source) throws ParseException;

    /**
     * Gets the pattern used by this parser.
     * 
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible
     */
    public String getPattern();

    /**
     * Gets the time zone used by this parser.
     * 
     * @return the time zone
     */
    public TimeZone getTimeZone();

    /**
     * Gets the locale used by the parser.
     * 
     * @return the locale
     */
    public Locale getLocale();
}
