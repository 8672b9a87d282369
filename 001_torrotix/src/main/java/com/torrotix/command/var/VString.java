package com.torrotix.command.var;

import com.torrotix.devilfish.services.var.VarService;

import java.io.Serializable;

/**
 * A string that may name variables (${name}) of the place a command runs. It is built on the
 * server and resolved where the command executes, against that place's VarService. An optional
 * display text stands in for the value wherever it is shown, so a password is never printed.
 */
public class VString implements Serializable {

    private static final long serialVersionUID = 2891467701842397001L;

    private final String str;
    private final String displayStr;

    public VString(String str) {
        this(str, null);
    }

    /**
     * @param str the text, with variables unresolved
     * @param displayStr the text to show instead of the value, or null to show the value
     */
    public VString(String str, String displayStr) {
        this.str = str;
        this.displayStr = displayStr;
    }

    /**
     * @return the text with its variables unresolved
     */
    public String getRawStr() {
        return str;
    }

    /**
     * @return the text with the variables of the place it runs resolved; null for a null text
     */
    public String getResolvedStr() {
        return resolve(str);
    }

    /**
     * @return true when the text is null or empty
     */
    public boolean isEmpty() {
        return str == null || str.length() == 0;
    }

    /**
     * Resolves the variables in a text against the VarService of this JVM. Without a VarService
     * the text is returned as it is.
     */
    public static String resolve(String text) {
        String result = text;
        if (text != null && text.indexOf("${") >= 0) {
            VarService varService = VarService.getInstance();
            if (varService != null) {
                result = varService.resolve(text);
            }
        }
        return result;
    }

    /**
     * @return the display text when one was given, else the unresolved text
     */
    @Override
    public String toString() {
        return displayStr != null ? displayStr : String.valueOf(str);
    }
}
