package com.torrotix.anthill3.domain.announcements;

/**
 * Priority of an announcement. The ids are the ones stored in the database and match the weights
 * of the workflow priorities (high 1, normal 0, low -1), so a priority filter can use either.
 */
public enum Priority {
    LOW(-1, "Low"),
    NORMAL(0, "Normal"),
    HIGH(1, "High");

    /**
     * @return the priority with the given id, or null if there is none
     */
    public static Priority getForId(int id) {
        for (Priority priority : values()) {
            if (priority.id == id) {
                return priority;
            }
        }
        return null;
    }

    /**
     * @return the priority with the given name, compared ignoring case, or null if there is none
     */
    public static Priority getForName(String name) {
        for (Priority priority : values()) {
            if (priority.name.equalsIgnoreCase(name)) {
                return priority;
            }
        }
        return null;
    }

    private final int id;
    private final String name;

    private Priority(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }
}
