package com.torrotix.jdkfactory;

import java.io.InterruptedIOException;

/**
 * Gives access to java.lang operations (sleeping, creating exceptions) through an object, so that
 * code using it can be given a different factory in tests.
 */
public class JavaLangFactory {
    public void threadSleep(long millis)
    throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * @return an InterruptedException with the message and, as cause, the given interrupted I/O
     */
    public InterruptedException newInterruptedException(InterruptedIOException cause) {
        InterruptedException result = new InterruptedException(cause.getMessage());
        result.initCause(cause);
        return result;
    }
}
