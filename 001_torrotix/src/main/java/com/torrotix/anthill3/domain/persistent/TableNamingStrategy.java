package com.torrotix.anthill3.domain.persistent;

/**
 * Determines the table names used for persistent classes.
 */
public abstract class TableNamingStrategy {
    /**
     * Returns the table name that should be used for the specified class.
     * @param clazz the persistent class
     * @return the table name
     */
    public abstract String getTableNameFor(Class clazz);
}
