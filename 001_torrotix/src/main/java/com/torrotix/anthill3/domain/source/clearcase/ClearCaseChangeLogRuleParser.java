package com.torrotix.anthill3.domain.source.clearcase;

import com.torrotix.anthill3.runtime.scripting.ParameterTokenizer;

import java.util.ArrayList;

/**
 * Parses ClearCase change log rules.
 */
public class ClearCaseChangeLogRuleParser {

    /**
     * Parse a ClearCase change log rule
     *
     * @param rule A ClearCase change log rule (may not be <code>null</code>)
     * @return {@link String}[] An array of ClearCase change log matching rule components
     * @throws IllegalArgumentException In case <code>rule</code> is <code>null</code> or does not have 3 or 4 components
     */
    public String[] parse(String rule) throws IllegalArgumentException {
        String[] result = null;

        if (rule == null) {
            throw new IllegalArgumentException("Can not parse a ClearCase change log rule from a null value.");
        }

        // parse the change log rule
        StringBuilder segmentBuf = new StringBuilder();
        ArrayList<String> segmentList = new ArrayList<String>();
        // Colons split segments only in plain text. A colon inside a parameter token stays in the
        // current segment, and a segment can span several tokens.
        ParameterTokenizer pt = new ParameterTokenizer(rule.trim());
        while (pt.hasMoreTokens()) {
            ParameterTokenizer.Token token = pt.nextToken();
            if (token.isParameter()) {
                segmentBuf.append(token.getValue());
            }
            else {
                int start = 0;
                for (int pos = token.getValue().indexOf(':'); pos >= 0;
                        pos = token.getValue().indexOf(':', pos + 1)) {
                    segmentBuf.append(token.getValue().substring(start, pos));
                    segmentList.add(segmentBuf.toString());
                    segmentBuf = new StringBuilder();

                    start = pos + 1;
                }
                segmentBuf.append(token.getValue().substring(start));
            }
        }
        // The last segment is always added, so n colons give n+1 segments. An empty rule gives one
        // empty segment and is rejected.
        segmentList.add(segmentBuf.toString());
        if (segmentList.size() >= 3 && segmentList.size() <= 4) {
            // The result always has length 4. Example: "a:b:c" gives {"a", "b", "c", null}.
            result = segmentList.toArray(new String[4]);
        }
        else {
            throw new IllegalArgumentException("The ClearCase change log rule '" + rule + "' contains " +
                segmentList.size() + " elements. It should contain 4.");
        }

        return result;
    }
}
