/*
 * Three cascade modes that an assign-label step config passes on to its step, each paired with a
 * fixed display string that getDescription returns.
 */
package com.torrotix.anthill3.domain.label;

public enum AssignLabelCascadeMode {

    NONE("None"),
    DEPENDENCIES_DIRECT("Direct dependencies"),
    DEPENDENCIES_CASCADE("All dependencies");
    
    private final String description;
    
    AssignLabelCascadeMode(String description) {
        this.description = description;
    }
    
    /**
     * @return the display string for this enum value.
     */
    public String getDescription() {
        return description;
    }
    
}
