/*
 * Treats a log4j NDC string as space-separated entries. head and tail split such a string at its
 * first space, while pushMany, replace and popHead rebuild the thread's NDC stack from one.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.NDC;

public final class NdcUtils {
    /**
     * For "a b c" returns "a"; a string with no space is returned whole, and null stays null.
     */
    public static String head(String ndc) {
        String result = ndc;
        if( ndc != null ) {
            int i = ndc.indexOf(' ');
            if( i != -1 ) {
                result = ndc.substring(0,i);
            }
        }
        return result;
    }

    /**
     * For "a b c" returns "b c"; returns null when there is no space or nothing follows it.
     */
    public static String tail(String ndc) {
        String result = null;
        if( ndc != null ) {
            int i = ndc.indexOf(' ');
            ++i;
            if( (i != 0) && (i < ndc.length()) ) {
                result = ndc.substring(i);
            }
        }
        return result;
    }

    /**
     * Pushes the entries left to right, so "a b" yields a stack two deep that reads back as "a b".
     */
    public static void pushMany(String ndc) {
        if( ndc != null ) {
            String tail = ndc;

            do {
                String head = head(tail);
                NDC.push(head);
                tail = tail(tail);
            }
            while( tail != null );
        }
    }

    public static void replace(String ndc) {
        NDC.remove();   // Clear current ndc.
        if( ndc != null ) {
            NdcUtils.pushMany(ndc);
        }
    }

    /**
     * Removes the first entry of the current NDC and returns it; with an empty NDC it returns null
     * and leaves no context.
     */
    public static String popHead() {
        String ndc = NDC.get();
        String head = head(ndc);
        String tail = tail(ndc);
        replace(tail);
        return head;
    }

    private NdcUtils()
    { /* Prevent construction. */ }
}
