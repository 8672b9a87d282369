/*
 * Shares one DecimalFormat between threads by running every parse under the wrapper's lock;
 * getInstance builds the format from a pattern.
 */
package com.torrotix.commons.util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * A DecimalFormat that may be shared between threads.
 */
public class SynchronizedDecimalFormat implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DecimalFormat format;

    public static SynchronizedDecimalFormat getInstance(String pattern) {
        // The DecimalFormat constructor rejects a null or invalid pattern with an exception.
        return new SynchronizedDecimalFormat(new DecimalFormat(pattern));
    }

    protected SynchronizedDecimalFormat(DecimalFormat format) {
        this.format = format;
    }

    public synchronized Number parse(String text)
    throws ParseException {
        return format.parse(text);
    }
}
