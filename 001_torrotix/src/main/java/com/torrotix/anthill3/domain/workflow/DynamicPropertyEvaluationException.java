/*
 * Checked exception raised when a dynamic workflow property's value cannot be computed; each of
 * its four constructors passes the message and cause straight to Exception.
 */
package com.torrotix.anthill3.domain.workflow;

public class DynamicPropertyEvaluationException extends Exception {
    
    public DynamicPropertyEvaluationException() {
        super();
    }

    public DynamicPropertyEvaluationException(String message) {
        super(message);
    }
    
    public DynamicPropertyEvaluationException(Throwable cause) {
        super(cause);
    }
    
    public DynamicPropertyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

}
