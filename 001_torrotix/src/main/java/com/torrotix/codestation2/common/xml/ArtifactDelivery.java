package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Publication of one artifact set of the project: the directory the files are taken from, the
 * offset they get inside the set, and the include and exclude patterns.
 */
public class ArtifactDelivery implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String artifactSet;
    protected String directory;
    protected String offset;
    protected List<String> include = new ArrayList<String>();
    protected List<String> exclude = new ArrayList<String>();

    public String getArtifactSet() {
        return artifactSet;
    }

    public void setArtifactSet(String value) {
        this.artifactSet = value;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String value) {
        this.directory = value;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String value) {
        this.offset = value;
    }

    /**
     * @return the live list of include patterns
     */
    public List<String> getInclude() {
        return include;
    }

    /**
     * @return the live list of exclude patterns
     */
    public List<String> getExclude() {
        return exclude;
    }
}
