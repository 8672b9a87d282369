package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivery of one artifact set of a dependency: the directories it goes to, the include and
 * exclude patterns, and whether the set is also taken from the dependency's own dependencies.
 */
public class DependencyDelivery implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String artifactSet;
    protected Boolean transitive;
    protected List<String> directory = new ArrayList<String>();
    protected List<String> include = new ArrayList<String>();
    protected List<String> exclude = new ArrayList<String>();

    public String getArtifactSet() {
        return artifactSet;
    }

    public void setArtifactSet(String value) {
        this.artifactSet = value;
    }

    public Boolean isTransitive() {
        return transitive;
    }

    public void setTransitive(Boolean value) {
        this.transitive = value;
    }

    /**
     * @return the live list of target directories
     */
    public List<String> getDirectory() {
        return directory;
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
