package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The include and exclude patterns (ant style, relative to the artifact set) choosing which
 * files of an artifact set are delivered.
 */
public class ArtifactFilterSpecifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> includes;
    private final List<String> excludes;

    /**
     * @param includes include patterns, may be null or empty for all files
     * @param excludes exclude patterns, may be null
     */
    public ArtifactFilterSpecifier(List<String> includes, List<String> excludes) {
        this.includes = includes == null ? new ArrayList<String>() : new ArrayList<String>(includes);
        this.excludes = excludes == null ? new ArrayList<String>() : new ArrayList<String>(excludes);
    }

    public String[] getIncludes() {
        return includes.toArray(new String[includes.size()]);
    }

    public String[] getExcludes() {
        return excludes.toArray(new String[excludes.size()]);
    }
}
