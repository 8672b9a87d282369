package com.torrotix.codestation2.common;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * How one artifact set of a project is published: the base directory the files are taken from,
 * the include and exclude patterns (one per line) and the directory offset inside the set.
 */
public class ArtifactSetConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long buildProfileId;
    private String setName;
    private String baseDirectory;
    private String targetDirectory;
    private String includePattern;
    private String excludePattern;

    public ArtifactSetConfig() {
    }

    public void setBuildProfileId(Long buildProfileId) {
        this.buildProfileId = buildProfileId;
    }

    public Long getBuildProfileId() {
        return buildProfileId;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public String getSetName() {
        return setName;
    }

    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public String getTargetDirectory() {
        return targetDirectory;
    }

    /**
     * @param includePattern include patterns, one per line
     */
    public void setIncludePattern(String includePattern) {
        this.includePattern = includePattern;
    }

    public String getIncludePattern() {
        return includePattern;
    }

    /**
     * @param excludePattern exclude patterns, one per line
     */
    public void setExcludePattern(String excludePattern) {
        this.excludePattern = excludePattern;
    }

    public String getExcludePattern() {
        return excludePattern;
    }

    /**
     * Sets the include patterns from an array; they are kept one per line.
     */
    public void setIncludes(String[] includes) {
        this.includePattern = includes == null ? null : StringUtils.join(includes, '\n');
    }

    /**
     * Sets the exclude patterns from an array; they are kept one per line.
     */
    public void setExcludes(String[] excludes) {
        this.excludePattern = excludes == null ? null : StringUtils.join(excludes, '\n');
    }
}
