/*
 * Checked exception for step configuration errors, with the four usual constructors for message
 * and cause.
 */
package com.torrotix.anthill3.domain.step;

public class StepConfigException
    extends Exception{

    private static final long serialVersionUID = 911163388306431791L;

    public StepConfigException() {
    }

    public StepConfigException(String message) {
        super(message);
    }

    public StepConfigException(Throwable cause) {
        super(cause);
    }

    public StepConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
