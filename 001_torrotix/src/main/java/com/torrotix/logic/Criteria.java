package com.torrotix.logic;

import java.io.IOException;
import java.io.Serializable;

/**
 * A condition an object can be tested against, such as the result of a pre-condition or
 * post-process script. After a test, the result message explains why it matched or not.
 */
public abstract class Criteria<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private String resultMessage = null;

    /**
     * @return true if object meets this criteria
     */
    public abstract boolean matches(T object)
    throws IOException;

    /**
     * @return the explanation of the last result, or null
     */
    public String getResultMessage() {
        return resultMessage;
    }

    protected void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
