/*
 * The fields a filter criteria can test. Each constant carries a display name equal to its own
 * name.
 */
package com.torrotix.anthill3.domain.currentactivity;

public enum CurrentActivityFilterBy {
    
    ////
    //// Static
    ////

    Context("Context"),
    Project("Project"),
    Workflow("Workflow"),
    Environment("Environment"),
    Status("Status"),
    Stamp("Stamp"),
    Priority("Priority");
    
    /**
     * 
     * @param name Case-insensitive
     * @return null if not found
     */
    public static CurrentActivityFilterBy valueByName(String name) {
        // Linear case-insensitive scan: "stamp" yields Stamp. An unknown name returns null, and so
        // does a null name, because equalsIgnoreCase(null) is false.
        for (CurrentActivityFilterBy filterBy : values()) {
            if (filterBy.getName().equalsIgnoreCase(name)) {
                return filterBy;
            }
        }
        return null;
    }
    
    ////
    //// Instance
    ////
    
    private final String name;
    
    CurrentActivityFilterBy(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
}
