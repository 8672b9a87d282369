/*
 * Unchecked exception signalling that a job is suspended; its four constructors pass the message
 * and cause straight to RuntimeException, so it can be thrown without being declared.
 */
package com.torrotix.anthill3.services.jobs;

public class JobSuspendedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public JobSuspendedRuntimeException() {
        super();
    }

    public JobSuspendedRuntimeException(String msg) {
        super(msg);
    }

    public JobSuspendedRuntimeException(Throwable t) {
        super(t);
    }

    public JobSuspendedRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }
}
