package com.torrotix.commons.util;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads.
 */
public class SynchronizedDateFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleDateFormat format;

    /**
     * A format for the pattern in the default time zone; null for a null pattern.
     */
    public static SynchronizedDateFormat getInstance(String pattern) {
        return pattern == null ? null : new SynchronizedDateFormat(new SimpleDateFormat(pattern));
    }

    /**
     * A format for the pattern in the given time zone; null for a null pattern.
     */
    public static SynchronizedDateFormat getInstance(String pattern, TimeZone timeZone) {
        if (pattern == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return new SynchronizedDateFormat(format);
    }

    protected SynchronizedDateFormat(SimpleDateFormat format) {
        this.format = format;
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }

    public synchronized Date parse(String text)
    throws ParseException {
        return format.parse(text);
    }

    public synchronized String toPattern() {
        return format.toPattern();
    }
}
