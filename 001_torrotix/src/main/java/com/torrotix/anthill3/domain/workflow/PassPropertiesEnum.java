package com.torrotix.anthill3.domain.workflow;

/**
 * Workflow Step Properties Settings for dependent workflows
 *
 */
public enum PassPropertiesEnum {
    NONE,
    MATCHING_NAMES,
    ALL;

    private static final long serialVersionUID = 4840150027035020883L;
    
    
    /**
     * Returns the constant's name, e.g. "MATCHING_NAMES".
     */
    public String getName() {
        return name();
    }
}
