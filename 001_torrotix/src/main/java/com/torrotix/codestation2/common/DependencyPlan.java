package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of resolving the dependencies of a project or build life: which dependency
 * configurations are to be transferred, which are to be skipped, and whether conflicts between
 * dependencies made the plan warn or fail.
 */
public class DependencyPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean warn = false;
    private boolean fail = false;
    private String conflictMessage = null;

    private final List<DependencyConfig> dependenciesToTransfer = new ArrayList<DependencyConfig>();
    private final List<DependencyConfig> dependenciesToSkip = new ArrayList<DependencyConfig>();

    public DependencyPlan() {
    }

    /**
     * Marks the plan as failed: the build must not go on with these dependencies.
     */
    public void setFail() {
        this.fail = true;
    }

    public boolean isFail() {
        return fail;
    }

    /**
     * Marks the plan as having conflicts that were resolved by the conflict strategy.
     */
    public void setWarn() {
        this.warn = true;
    }

    public boolean isWarn() {
        return warn;
    }

    public void setConflictMessage(String conflictMessage) {
        this.conflictMessage = conflictMessage;
    }

    public String getConflictMessage() {
        return conflictMessage;
    }

    public void addDependencyToTransfer(DependencyConfig config) {
        dependenciesToTransfer.add(config);
    }

    public void addDependencyToSkip(DependencyConfig config) {
        dependenciesToSkip.add(config);
    }

    /**
     * @return the configurations whose artifacts are to be delivered, in the order added
     */
    public DependencyConfig[] getDependenciesToTransfer() {
        return dependenciesToTransfer.toArray(new DependencyConfig[dependenciesToTransfer.size()]);
    }

    /**
     * @return the configurations that have delivery directories but are not to be resolved
     */
    public DependencyConfig[] getDependenciesToSkip() {
        return dependenciesToSkip.toArray(new DependencyConfig[dependenciesToSkip.size()]);
    }
}
