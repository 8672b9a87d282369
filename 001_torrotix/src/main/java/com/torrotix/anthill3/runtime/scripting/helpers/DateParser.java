package com.torrotix.anthill3.runtime.scripting.helpers;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parses dates written in any of several formats, trying them in the order they were added. The
 * whole text must match a format.
 */
public class DateParser {
    private final List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();

    public void addDateFormat(SimpleDateFormat format) {
        formats.add(format);
    }

    /**
     * @return the date in text, read with the first format that matches all of it
     * @throws ParseException if no format matches
     */
    public Date parse(String text)
    throws ParseException {
        if (text != null) {
            String trimmed = text.trim();
            for (SimpleDateFormat format : formats) {
                // SimpleDateFormat is not thread-safe and the parser may be shared by scripts
                synchronized (format) {
                    ParsePosition position = new ParsePosition(0);
                    Date result = format.parse(trimmed, position);
                    if (result != null && position.getIndex() == trimmed.length()) {
                        return result;
                    }
                }
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }
}
