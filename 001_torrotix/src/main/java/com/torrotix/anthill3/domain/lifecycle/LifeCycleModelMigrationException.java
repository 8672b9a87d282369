package com.torrotix.anthill3.domain.lifecycle;

/**
 *  Exception thrown when problems occur migrating Life Cycle Models.
 */
public class LifeCycleModelMigrationException extends Exception {
    public LifeCycleModelMigrationException() {
        super();
    }
    
    public LifeCycleModelMigrationException(String msg) {
        super(msg);
    }
    
    public LifeCycleModelMigrationException(Exception e) {
        super(e);
    }
}
