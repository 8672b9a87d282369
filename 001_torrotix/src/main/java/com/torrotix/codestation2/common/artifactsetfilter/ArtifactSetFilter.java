package com.torrotix.codestation2.common.artifactsetfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chooses artifact sets by name. A name is accepted when it matches an include pattern (or no
 * include patterns are given) and matches no exclude pattern.
 */
public class ArtifactSetFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Builds a filter from glob patterns, where '*' stands for any run of characters and '?' for
     * any one character. The comparison is case sensitive.
     *
     * @param includes include patterns, may be null or empty to accept every name
     * @param excludes exclude patterns, may be null
     */
    public static ArtifactSetFilter getGlobFilter(List<String> includes, List<String> excludes) {
        return new ArtifactSetFilter(compile(includes), compile(excludes));
    }

    private static List<Pattern> compile(List<String> globs) {
        List<Pattern> result = new ArrayList<Pattern>();
        if (globs != null) {
            for (String glob : globs) {
                if (glob != null && glob.trim().length() > 0) {
                    result.add(Pattern.compile(globToRegex(glob.trim())));
                }
            }
        }
        return result;
    }

    private static String globToRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : glob.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            }
            else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return regex.toString();
    }

    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    private ArtifactSetFilter(List<Pattern> includes, List<Pattern> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * @param setName an artifact set name
     * @return whether the set is chosen
     */
    public boolean matches(String setName) {
        boolean included = includes.isEmpty();
        for (Pattern p : includes) {
            if (p.matcher(setName).matches()) {
                included = true;
                break;
            }
        }
        if (included) {
            for (Pattern p : excludes) {
                if (p.matcher(setName).matches()) {
                    included = false;
                    break;
                }
            }
        }
        return included;
    }
}
