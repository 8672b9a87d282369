package com.torrotix.commons.util.http;

/**
 * How often a timed-out HTTP request is retried: the system property
 * com.torrotix.commons.util.http.TimeoutUtil.retryCount, by default 2.
 */
public final class TimeoutUtil {

    public static final String RETRY_COUNT_PROPERTY = TimeoutUtil.class.getName() + ".retryCount";

    private TimeoutUtil() {
    }

    public static int getTimeoutRetryCount() {
        return Math.max(0, Integer.getInteger(RETRY_COUNT_PROPERTY, 2).intValue());
    }
}
