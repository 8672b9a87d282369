/*
 * An unchecked exception marking a job as aborted; its four constructors pass the message and
 * cause straight to RuntimeException.
 */
package com.torrotix.anthill3.services.jobs;

public class JobAbortedRuntimeException
        extends RuntimeException {

    public JobAbortedRuntimeException() {
        super();
    }

    public JobAbortedRuntimeException(String msg) {
        super(msg);
    }

    public JobAbortedRuntimeException(Throwable t) {
        super(t);
    }

    public JobAbortedRuntimeException(String msg, Throwable t) {
        super(msg, t);
    }

    private static final long serialVersionUID = 1L;
}
