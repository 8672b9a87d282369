/*
 * Lists three trigger types, each carrying a numeric id (1, 2 or 3) and a display description,
 * with getForId mapping a stored id back to its constant.
 */
package com.torrotix.anthill3.domain.profile;

public  enum DependencyTriggerType {
    
    UseExisting(1, "Use Existing"),
    Pull(2, "Pull"),
    Push(3, "Push");
    
    
    
    private final int id;
    private final String description;
    
    
    /**
     * Linear scan over values(); an unknown id such as 0 or 4 returns null, so callers must check
     * for null before using the result.
     */
    public static DependencyTriggerType getForId(int id) {
        for (DependencyTriggerType depType : DependencyTriggerType.values()) {
            if (id == depType.getId()) {
                return depType;
            }
        }
        return null;
    }
    
    
    DependencyTriggerType(int id, String description) {
        this.id = id;
        this.description = description;
    }
    
    
    public int getId() {
        return id;
    }
    
    
    public String getDescription() {
        return description;
    }
}
