/*
 * Decides whether a slash-separated path is chosen by a set of ant-style patterns. compile trims
 * each pattern and splits it into segments once, so matches only has to split the path. A path is
 * chosen when it matches an include pattern, or when there are no include patterns, and it matches
 * no exclude pattern. matchSegments walks the pattern and path segment by segment and lets "**"
 * try every count of skipped segments. It hands each ordinary segment to matchSegment, which
 * backtracks over '*' inside one name.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses aggregate paths with ant style patterns: "*" matches within one path segment, "?" one
 * character, and "**" any number of segments. Patterns are relative to the set ("lib/*.jar"); a
 * pattern ending in "/" takes everything below that directory.
 */
public class PathFilter {

    /**
     * @param includes include patterns; null or empty to accept every path
     * @param excludes exclude patterns; may be null
     * @param caseSensitive whether letters must match in case
     */
    public static PathFilter compile(String[] includes, String[] excludes, boolean caseSensitive) {
        return new PathFilter(split(includes), split(excludes), caseSensitive);
    }

    private static List<String[]> split(String[] patterns) {
        List<String[]> result = new ArrayList<String[]>();
        if (patterns != null) {
            for (String pattern : patterns) {
                // Blank patterns are dropped, so an array holding only blanks behaves like no
                // includes and accepts every path.
                if (pattern == null || pattern.trim().length() == 0) {
                    continue;
                }
                String p = pattern.trim().replace('\\', '/');
                if (p.endsWith("/")) {
                    p = p + "**";
                }
                result.add(segments(p));
            }
        }
        return result;
    }

    private static String[] segments(String path) {
        List<String> result = new ArrayList<String>();
        for (String segment : path.split("/")) {
            // Dropping empty pieces ignores leading, trailing and doubled slashes, so "/lib/a.jar"
            // and "lib/a.jar" both give [lib, a.jar].
            if (segment.length() > 0) {
                result.add(segment);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private final List<String[]> includes;
    private final List<String[]> excludes;
    private final boolean caseSensitive;

    private PathFilter(List<String[]> includes, List<String[]> excludes, boolean caseSensitive) {
        this.includes = includes;
        this.excludes = excludes;
        this.caseSensitive = caseSensitive;
    }

    /**
     * @param path a path such as "/lib/a.jar"; the leading slash is optional
     */
    public boolean matches(String path) {
        String[] pathSegments = segments(path.replace('\\', '/'));

        boolean included = includes.isEmpty();
        for (String[] pattern : includes) {
            if (matchSegments(pattern, 0, pathSegments, 0)) {
                included = true;
                break;
            }
        }
        if (included) {
            for (String[] pattern : excludes) {
                if (matchSegments(pattern, 0, pathSegments, 0)) {
                    included = false;
                    break;
                }
            }
        }
        return included;
    }

    private boolean matchSegments(String[] pattern, int pi, String[] path, int si) {
        if (pi == pattern.length) {
            return si == path.length;
        }
        if ("**".equals(pattern[pi])) {
            for (int k = si; k <= path.length; k++) {
                if (matchSegments(pattern, pi + 1, path, k)) {
                    return true;
                }
            }
            return false;
        }
        // An ordinary pattern segment must consume exactly one path segment.
        return si < path.length
                && matchSegment(pattern[pi], 0, path[si], 0)
                && matchSegments(pattern, pi + 1, path, si + 1);
    }

    private boolean matchSegment(String pattern, int pi, String name, int ni) {
        while (pi < pattern.length()) {
            char p = pattern.charAt(pi);
            if (p == '*') {
                // Tries every split point, including an empty match; for "*.jar" against "a.jar",
                // k=1 leaves ".jar" to match ".jar".
                for (int k = ni; k <= name.length(); k++) {
                    if (matchSegment(pattern, pi + 1, name, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (ni == name.length()) {
                return false;
            }
            char n = name.charAt(ni);
            // '?' accepts any one character, but the check above it still requires a character to
            // be there.
            if (p != '?' && !sameChar(p, n)) {
                return false;
            }
            pi++;
            ni++;
        }
        // The pattern is used up here, so the name must be used up too; "a" does not match "ab".
        return ni == name.length();
    }

    private boolean sameChar(char a, char b) {
        if (caseSensitive) {
            return a == b;
        }
        // Case is folded one character at a time with Character.toLowerCase.
        return Character.toLowerCase(a) == Character.toLowerCase(b);
    }
}
