package com.torrotix.anthill3.domain.report.junit;

import java.io.Serializable;

/**
 * One error element of a JUnit test case: its message and type attributes and its text, usually the
 * stack trace.
 */
public class JUnitErrorDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message = null;
    private String type = null;
    private String content = null;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
