package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Helper class for scripts to format dates based on the current user's profile.
 */
public final class DateHelper {

    /**
     * One shared instance is enough because nothing user-specific is stored. Profile, time zone
     * and formats are looked up again on every call.
     */
    private static final DateHelper instance = new DateHelper();
    private static final Logger log = Logger.getLogger(DateHelper.class.getName());

    /**
     * Parses the string into a date with the given format.
     * @return the parsed date, or null if the string could not be parsed
     */
    public static Date toDate(String date, String format) {

        Date result = null;
        try {
            // A new SimpleDateFormat per call avoids sharing one across threads, as
            // SimpleDateFormat is not thread-safe. It parses leniently and reads from the start of
            // the string, so trailing text after a valid date is ignored. An invalid pattern
            // throws IllegalArgumentException, which is not caught.
            result = new SimpleDateFormat(format).parse(date);
        } catch (ParseException pe) {
            // Parse failures are only logged at debug level, so callers must handle the null
            // result.
            log.debug("Exception encountered while parsing date: '" + pe.getMessage() + "'."
                + "  Cause: '" + pe.getCause() + "'");
        }

        return result;
    }

    /**
     * Formats the date into a string with the given format.
     */
    public static String toString(Date date, String format) {

        DateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }


    /**
     * Private constructor for singleton
     */
    private DateHelper() {
    }

    /**
     * @return The single instance of this class
     */
    public static DateHelper getInstance() {
        return instance;
    }


    /**
     * Constructs the short format date/time format, compensating for any fields not set in the
     * user profile.
     * Based on the user's timezone to report the time.
     */
    public DateFormat getShortDateTimeFormat() {
        // The locale's short date-time form is used only when the profile has no short date
        // pattern, and the user's time zone is still applied below.
        DateFormat shortDateFormat =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String shortDateFormatString = getShortDateFormatString();

        if (shortDateFormatString != null) {
            // The time is appended to the profile's date pattern, without seconds. For "MM/dd/yy"
            // this gives "MM/dd/yy HH:mm" or "MM/dd/yy hh:mm a".
            shortDateFormatString +=
                getUse24HourTime() ? " HH:mm" : " hh:mm a";

            shortDateFormat = new SimpleDateFormat(shortDateFormatString);
        }
        shortDateFormat.setTimeZone(getTimezone());

        return shortDateFormat;
    }

    /**
     * Constructs the long format date/time format, compensating for any fields not set in the
     * user profile.
     * Based on the user's timezone to report the time.
     */
    public DateFormat getLongDateTimeFormat() {
        // Base time portion on settings
        String timePortion = (getUse24HourTime() ? "HH:mm:ss" : "h:mm:ss a") + " z";
        // If not configured, use ISO8601 date
        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd " + timePortion);
        String shortDateFormatString = getShortDateFormatString();

        // Worked through, "MM/dd/yy" becomes "MM/dd/yyyy", then "MM-dd-yyyy", then "MM-dd-yyyy
        // h:mm:ss a z" for 12-hour time. Only the first run of two or more y is widened, and a
        // single y is left as it is.
        if (shortDateFormatString != null) {
            // Replace user's short year form with a four-digit year
            String longDateFormatString = shortDateFormatString.replaceFirst("y{2,}", "yyyy");
            // Dash separators instead of slashes
            longDateFormatString = longDateFormatString.replace('/', '-');
            // Add the time portion
            longDateFormatString += " " + timePortion;
            // Build the format
            formater = new SimpleDateFormat(longDateFormatString);
        }
        formater.setTimeZone(getTimezone());

        return formater;
    }


    /**
     * @return the date parser based on user's settings.
     */
    public DateParser getDateParser() {
        // Both formats come from the same profile lookups, so they agree on time zone and on the
        // 12- or 24-hour setting.
        DateParser result = new DateParser();

        // Long format first
        result.addDateFormat((SimpleDateFormat) getLongDateTimeFormat());
        // Short format last
        result.addDateFormat((SimpleDateFormat) getShortDateTimeFormat());

        return result;
    }

    /**
     * Only reports the date (not the time).
     * Uses the user's timezone when reporting the date.
     */
    public DateFormat getShortDateFormat() {
        // Date only, using the locale default when the profile has no pattern.
        DateFormat result = DateFormat.getDateInstance(DateFormat.SHORT);
        String format = getShortDateFormatString();

        if (format != null) {
            result = new SimpleDateFormat(format);
        }
        result.setTimeZone(getTimezone());

        return result;
    }

    /**
     * Checks the user profile for timezone setting.
     * @return The user's chosen time zone or the servers local time zone
     */
    public TimeZone getTimezone() {
        TimeZone result = null;

        UserProfile profile = getUserProfile();
        if (profile != null) {
            result = profile.getTimeZone();
        }

        // Falls back to the server's default zone when there is no user, no profile, or no zone
        // set in the profile.
        if (result == null) {
            // Default if none defined
            result = TimeZone.getDefault();
        }

        return result;
    }

    /**
     * @return the whether or not to use a 24 hour time system.
     */
    protected boolean getUse24HourTime() {
        UserProfile profile = getUserProfile();
        if (profile != null) {
            Boolean use24HourTime = profile.getUse24HourTime();
            if (use24HourTime != null) {
                return use24HourTime.booleanValue();
            }
        }
        // Twelve-hour time is the default when there is no profile or the setting is unset.
        return false;
    }

    /**
     * @return the short date format as a String, for use with SimpleDateFormat.
     */
    protected String getShortDateFormatString() {

        UserProfile profile = getUserProfile();
        if (profile != null) {
            // May be null, and callers then fall back to a locale default or the ISO-style date.
            return profile.getShortDateFormat();
        }
        return null;
    }

    /**
     * @return The current user's profile.  Null possible if no user.
     */
    protected UserProfile getUserProfile() {
        UserProfile result = null;
        // A null user yields a null profile, which sends every setting to its default.
        User user = UnitOfWork.getCurrent().getUser();
        if (user != null) {
            result = user.getUserProfile();
        }
        return result;
    }

}
