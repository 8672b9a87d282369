package com.torrotix.vcsdriver3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides whether a changed file counts, given a set of exclude patterns. A pattern is matched
 * against the whole path, with '/' and '\' taken as the same separator: '?' stands for one
 * character other than a separator, '*' for any run of such characters, and '**' for any run of
 * characters, separators included (so "**&#47;*.txt" excludes every text file and "docs/**" all below
 * docs). A pattern ending in a separator excludes everything below it, and a pattern with no
 * separator is also tried against the file name alone ("*.txt" excludes "src/notes.txt"). Leading
 * separators of paths and patterns are ignored.
 */
public class FileNameFilter {

    private final List<Pattern> excludePatterns = new ArrayList<Pattern>();
    private final List<Pattern> excludeNamePatterns = new ArrayList<Pattern>();

    /**
     * @param excludes the exclude patterns; null or empty excludes nothing
     */
    public FileNameFilter(Collection<String> excludes) {
        if (excludes != null) {
            for (String exclude : excludes) {
                if (exclude != null && exclude.trim().length() > 0) {
                    String glob = stripLeadingSeparators(exclude.trim().replace('\\', '/'));
                    Pattern pattern = toRegex(glob);
                    excludePatterns.add(pattern);
                    if (glob.indexOf('/') < 0) {
                        excludeNamePatterns.add(pattern);
                    }
                }
            }
        }
    }

    /**
     * @param excludes the exclude patterns; null or empty excludes nothing
     */
    public FileNameFilter(String[] excludes) {
        this(excludes == null ? null : java.util.Arrays.asList(excludes));
    }

    /**
     * @return true if the path matches none of the exclude patterns
     */
    public boolean isIncluded(String path) {
        boolean result = true;
        if (path != null) {
            String normalized = stripLeadingSeparators(path.replace('\\', '/'));
            String name = normalized.substring(normalized.lastIndexOf('/') + 1);
            for (Pattern pattern : excludePatterns) {
                if (pattern.matcher(normalized).matches()) {
                    result = false;
                    break;
                }
            }
            for (int i = 0; result && i < excludeNamePatterns.size(); i++) {
                if (excludeNamePatterns.get(i).matcher(name).matches()) {
                    result = false;
                }
            }
        }
        return result;
    }

    private static String stripLeadingSeparators(String path) {
        int i = 0;
        while (i < path.length() && path.charAt(i) == '/') {
            i++;
        }
        return path.substring(i);
    }

    private static Pattern toRegex(String glob) {
        String normalized = glob;
        if (normalized.endsWith("/")) {
            normalized = normalized + "**";
        }
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == '*') {
                if (i + 1 < normalized.length() && normalized.charAt(i + 1) == '*') {
                    i++;
                    // "**/" also matches no directory at all
                    if (i + 1 < normalized.length() && normalized.charAt(i + 1) == '/') {
                        i++;
                        regex.append("(?:.*/)?");
                    }
                    else {
                        regex.append(".*");
                    }
                }
                else {
                    regex.append("[^/]*");
                }
            }
            else if (c == '?') {
                regex.append("[^/]");
            }
            else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
