/*
 * Ways to group the activity view. Context, Project, Environment and Stamp also appear among the
 * filter fields.
 */
package com.torrotix.anthill3.domain.currentactivity;

public enum CurrentActivityGroupBy {
    
    ////
    //// Static
    ////

    Context("Context"),
    Project("Project"),
    Environment("Environment"),
    Stamp("Stamp");
    
    /**
     * 
     * @param name Case-insensitive
     * @return null if not found
     */
    public static CurrentActivityGroupBy valueByName(String name) {
        // Case-insensitive lookup: "ENVIRONMENT" yields Environment. Unknown or null names return
        // null.
        for (CurrentActivityGroupBy groupBy : values()) {
            if (groupBy.getName().equalsIgnoreCase(name)) {
                return groupBy;
            }
        }
        return null;
    }
    
    ////
    //// Instance
    ////
    
    private final String name;
    
    CurrentActivityGroupBy(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
}
