package com.torrotix.commons.util;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a number of seconds as a duration, e.g. 3723 as "1h 2m 3s" (for chart axes). Parsing
 * is not supported.
 */
public class DurationFormat extends NumberFormat {

    private static final long serialVersionUID = 1L;

    public DurationFormat() {
    }

    @Override
    public StringBuffer format(double seconds, StringBuffer toAppendTo, FieldPosition pos) {
        return format(Math.round(seconds), toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long seconds, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(new Duration(seconds * 1000L).toString());
    }

    /**
     * Always fails, leaving the position unchanged.
     */
    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        return null;
    }
}
