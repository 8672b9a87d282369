package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts the files under a base directory whose path relative to it matches an include pattern
 * and no exclude pattern. Patterns are Ant-style: '*' matches within one path segment, '?' one
 * character, "**" any number of segments; either '/' or '\' separates segments, and a pattern
 * ending in a separator stands for everything below it. With no include pattern everything is
 * included. Files outside the base directory are not accepted.
 */
public class DirectoryFileFilter implements FileFilter, Serializable {

    private static final long serialVersionUID = 1L;

    private final File baseDir;
    private final List<String[]> includes = new ArrayList<String[]>();
    private final List<String[]> excludes = new ArrayList<String[]>();

    public static DirectoryFileFilter getFilter(File baseDir) {
        return new DirectoryFileFilter(baseDir);
    }

    protected DirectoryFileFilter(File baseDir) {
        if (baseDir == null) {
            throw new NullPointerException("baseDir");
        }
        this.baseDir = baseDir;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public void addInclude(String pattern) {
        includes.add(tokenize(pattern));
    }

    public void addExclude(String pattern) {
        excludes.add(tokenize(pattern));
    }

    public boolean accept(File file) {
        String relative = FileUtils.getRelativeFileName(baseDir, file);
        if (relative == null || relative.length() == 0) {
            return false;
        }
        return isIncluded(relative);
    }

    /**
     * True if the relative path matches an include pattern (or there are none) and no exclude
     * pattern.
     */
    public boolean isIncluded(String relativePath) {
        String[] path = split(relativePath);
        boolean included = includes.isEmpty();
        for (String[] pattern : includes) {
            if (matchPath(pattern, 0, path, 0)) {
                included = true;
                break;
            }
        }
        if (!included) {
            return false;
        }
        for (String[] pattern : excludes) {
            if (matchPath(pattern, 0, path, 0)) {
                return false;
            }
        }
        return true;
    }

    private static String[] tokenize(String pattern) {
        String p = pattern.replace('\\', '/');
        if (p.endsWith("/")) {
            p = p + "**";
        }
        return split(p);
    }

    private static String[] split(String path) {
        List<String> result = new ArrayList<String>();
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.length() > 0 && !segment.equals(".")) {
                result.add(segment);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    private static boolean matchPath(String[] pattern, int p, String[] path, int s) {
        while (p < pattern.length) {
            if (pattern[p].equals("**")) {
                // collapse consecutive "**"
                while (p + 1 < pattern.length && pattern[p + 1].equals("**")) {
                    p++;
                }
                if (p + 1 == pattern.length) {
                    return true;
                }
                for (int i = s; i < path.length; i++) {
                    if (matchPath(pattern, p + 1, path, i)) {
                        return true;
                    }
                }
                return false;
            }
            if (s >= path.length || !matchSegment(pattern[p], 0, path[s], 0)) {
                return false;
            }
            p++;
            s++;
        }
        return s == path.length;
    }

    private static boolean matchSegment(String pattern, int p, String text, int t) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int i = t; i <= text.length(); i++) {
                    if (matchSegment(pattern, p + 1, text, i)) {
                        return true;
                    }
                }
                return false;
            }
            if (t >= text.length() || (c != '?' && c != text.charAt(t))) {
                return false;
            }
            p++;
            t++;
        }
        return t == text.length();
    }
}
