// Stand-in for the host platform's com.quatator.utils.APDate: a date (or none) with parsing and formatting.
package com.quatator.utils;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date held in a Calendar (or no date). Text formats by type: 0 "yyyy-MM-dd" (ACORD, the default),
 * 1 "MM/dd/yyyy", 2 "MM-dd-yyyy".
 */
public class APDate {

    private static final String[] FORMATS = {"yyyy-MM-dd", "MM/dd/yyyy", "MM-dd-yyyy"};

    private final Calendar calendar;

    /** Now. */
    public APDate() {
        calendar = Calendar.getInstance();
    }

    /** @param date the date, or null for none */
    public APDate(Date date) {
        if (date == null) {
            calendar = null;
        } else {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }
    }

    /**
     * @param text the date text
     * @param type its format type (see the class comment)
     * @throws ParseException if the text does not fit the format
     */
    public APDate(String text, int type) throws ParseException {
        this(createDateFormat(FORMATS[type], false).parse(text.trim()));
    }

    /**
     * @param pattern a SimpleDateFormat pattern
     * @param utc true for the UTC time zone, false for the local one
     * @return a strict date format
     */
    public static DateFormat createDateFormat(String pattern, boolean utc) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        if (utc) {
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return f;
    }

    /** @return negative, 0 or positive as a is before, equal to or after b (no date comes first) */
    public static long compare(APDate a, APDate b) {
        long x = a == null || a.calendar == null ? Long.MIN_VALUE : a.calendar.getTimeInMillis();
        long y = b == null || b.calendar == null ? Long.MIN_VALUE : b.calendar.getTimeInMillis();
        return Long.compare(x, y);
    }

    /** @return the held calendar itself (changes to it change this date), or null */
    public Calendar get() {
        return calendar;
    }

    /**
     * Sets the date from text in "yyyy-MM-dd" (optionally followed by a time "'T'HH:mm:ss"),
     * "MM/dd/yyyy" or "MM-dd-yyyy"; the time of day is taken only from the first form.
     *
     * @throws ParseException if no format fits
     */
    public void set(String text) throws ParseException {
        String t = text.trim();
        if (t.length() >= 19 && t.charAt(10) == 'T') {
            calendar.setTime(createDateFormat("yyyy-MM-dd'T'HH:mm:ss", false).parse(t.substring(0, 19)));
            return;
        }
        for (String format : FORMATS) {
            try {
                calendar.setTime(createDateFormat(format, false).parse(t));
                return;
            } catch (ParseException next) {
                // try the next format
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    /** @return the date as "yyyy-MM-dd", or "" for none */
    public String getStringDate() {
        return getStringDate(createDateFormat(FORMATS[0], false));
    }

    /** @return the date in the given format, or "" for none */
    public String getStringDate(DateFormat format) {
        return calendar == null ? "" : format.format(calendar.getTime());
    }

    /** @return the date in the default locale's short date form, or "" for none */
    public String getLocalizedDate() {
        return getStringDate(DateFormat.getDateInstance(DateFormat.SHORT));
    }

    /** @return the date as a SQL timestamp, or null */
    public Timestamp getTimestamp() {
        return calendar == null ? null : new Timestamp(calendar.getTimeInMillis());
    }

    /** @return the date, or null */
    public Date getUtilDate() {
        return calendar == null ? null : calendar.getTime();
    }
}
