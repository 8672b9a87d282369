package com.torrotix.commons.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A length of time in milliseconds, with a readable form such as "1h 2m 3s".
 */
public class Duration implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final long millis;

    public Duration(long millis) {
        this.millis = millis;
    }

    /**
     * The time from start to end; a null date counts as now.
     */
    public Duration(Date start, Date end) {
        long now = System.currentTimeMillis();
        long startTime = start == null ? now : start.getTime();
        long endTime = end == null ? now : end.getTime();
        this.millis = endTime - startTime;
    }

    public long getMillis() {
        return millis;
    }

    /**
     * The duration from its largest non-zero unit down to seconds (or milliseconds), leaving out
     * the zero units between: "1h 3s", "2m 5s", "0s". With abbreviate the units are "d h m s ms",
     * otherwise spelled out ("1 hour 3 seconds"). With showMillis the milliseconds are given
     * too. A negative duration gets a leading "-".
     */
    public String getLeastUnit(boolean abbreviate, boolean showMillis) {
        long rest = Math.abs(millis);
        StringBuilder result = new StringBuilder();
        rest = append(result, rest, DAY, abbreviate ? "d" : " day", abbreviate);
        rest = append(result, rest, HOUR, abbreviate ? "h" : " hour", abbreviate);
        rest = append(result, rest, MINUTE, abbreviate ? "m" : " minute", abbreviate);
        if (showMillis) {
            rest = append(result, rest, SECOND, abbreviate ? "s" : " second", abbreviate);
            append(result, rest, 1, abbreviate ? "ms" : " millisecond", abbreviate);
            if (result.length() == 0) {
                result.append(abbreviate ? "0ms" : "0 milliseconds");
            }
        }
        else {
            append(result, rest, SECOND, abbreviate ? "s" : " second", abbreviate);
            if (result.length() == 0) {
                result.append(abbreviate ? "0s" : "0 seconds");
            }
        }
        if (millis < 0) {
            result.insert(0, '-');
        }
        return result.toString();
    }

    private static long append(StringBuilder s, long rest, long unit, String name, boolean abbreviate) {
        long count = rest / unit;
        if (count > 0) {
            if (s.length() > 0) {
                s.append(' ');
            }
            s.append(count).append(name);
            if (!abbreviate && count != 1) {
                s.append('s');
            }
        }
        return rest % unit;
    }

    /**
     * The abbreviated form without milliseconds, e.g. "1h 2m 3s".
     */
    @Override
    public String toString() {
        return getLeastUnit(true, false);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Duration && ((Duration) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return (int) (millis ^ (millis >>> 32));
    }
}
