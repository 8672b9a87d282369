package com.torrotix.commons.xml;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * XML text helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * The text with the XML special characters (&amp; &lt; &gt; " ') escaped; null gives the
     * empty string.
     */
    @SuppressWarnings("deprecation")
    public static String escapeStringAndNull(String text) {
        if (text == null) {
            return "";
        }
        return StringEscapeUtils.escapeXml10(text);
    }
}
