package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The dependencies of a project file and the strategy for conflicts between them.
 */
public class Dependencies implements Serializable {
    private static final long serialVersionUID = 1L;

    protected DependencyConflictStrategy conflictStrategy;
    protected List<Dependency> dependency = new ArrayList<Dependency>();

    public DependencyConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(DependencyConflictStrategy value) {
        this.conflictStrategy = value;
    }

    /**
     * @return the live list of dependencies
     */
    public List<Dependency> getDependency() {
        return dependency;
    }
}
