package com.torrotix.anthill3.services.jobs;

/**
 * This is thrown when an error occurs while a pre condition of a step is make
 * sure. Such as as a script error occurs while executing the script.
 *
 */
public class StepPreConditionException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. The fixed serial version keeps serialized
     * instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public StepPreConditionException() {
        super();
    }

    public StepPreConditionException(String msg) {
        super(msg);
    }
    
    public StepPreConditionException(Throwable t) {
        super(t);
    }
    
    public StepPreConditionException(String msg, Throwable t) {
        super(msg, t);
    }
}
