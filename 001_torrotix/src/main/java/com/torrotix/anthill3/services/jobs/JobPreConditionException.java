/*
 * Unchecked exception for a failed job pre-condition. Its four constructors match
 * RuntimeException's message and cause forms, so callers need not declare it.
 */
package com.torrotix.anthill3.services.jobs;

public class JobPreConditionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JobPreConditionException() {
        super();
    }

    public JobPreConditionException(String msg) {
        super(msg);
    }
    
    public JobPreConditionException(Throwable t) {
        super(t);
    }
    
    public JobPreConditionException(String msg, Throwable t) {
        super(msg, t);
    }
}
