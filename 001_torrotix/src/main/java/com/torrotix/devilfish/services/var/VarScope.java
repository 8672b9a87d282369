package com.torrotix.devilfish.services.var;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A set of variables, and resolution of ${name} references against them. A variable set as case
 * insensitive is found by its name in any case; others only by their exact name.
 */
public class VarScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^${}]+)\\}");

    /** The variables by exact name, in the order set. */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /** Exact names of the case insensitive variables, by lower case name. */
    private final Map<String, String> caseInsensitiveNames = new LinkedHashMap<String, String>();

    public VarScope() {
    }

    public synchronized void setVarValue(String name, String value) {
        setVarValue(name, value, true);
    }

    public synchronized void setVarValue(String name, String value, boolean caseSensitive) {
        removeVar(name);
        values.put(name, value);
        if (!caseSensitive) {
            caseInsensitiveNames.put(name.toLowerCase(Locale.US), name);
        }
    }

    public synchronized void removeVar(String name) {
        if (values.remove(name) == null) {
            String exactName = caseInsensitiveNames.get(name.toLowerCase(Locale.US));
            if (exactName != null) {
                values.remove(exactName);
                name = exactName;
            }
        }
        caseInsensitiveNames.remove(name.toLowerCase(Locale.US));
    }

    /**
     * @return the value of the variable, or null when it is not set
     */
    public synchronized String getVarValue(String name) {
        if (name == null) {
            return null;
        }
        String value = values.get(name);
        if (value == null) {
            String exactName = caseInsensitiveNames.get(name.toLowerCase(Locale.US));
            if (exactName != null) {
                value = values.get(exactName);
            }
        }
        return value;
    }

    /**
     * @return false when the variable of this exact name was set as case insensitive
     */
    protected synchronized boolean isCaseSensitive(String name) {
        return !name.equals(caseInsensitiveNames.get(name.toLowerCase(Locale.US)));
    }

    public synchronized Variable[] list() {
        List<Variable> result = new ArrayList<Variable>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result.add(new Variable(entry.getKey(), entry.getValue()));
        }
        return result.toArray(new Variable[result.size()]);
    }

    protected synchronized void clear() {
        values.clear();
        caseInsensitiveNames.clear();
    }

    /**
     * Replaces every ${name} reference whose variable is set by the variable's value, resolved in
     * turn; references to unset variables are left as they are.
     */
    public String resolve(String text) {
        return resolve(text, 0);
    }

    private String resolve(String text, int depth) {
        if (text == null || text.indexOf("${") < 0 || depth > 32) {
            return text;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = getVarValue(matcher.group(1));
            String replacement = value != null ? resolve(value, depth + 1) : matcher.group(0);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
