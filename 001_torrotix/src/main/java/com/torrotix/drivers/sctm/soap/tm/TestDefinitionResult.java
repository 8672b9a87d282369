package com.torrotix.drivers.sctm.soap.tm;

import java.io.Serializable;

/**
 * The result of one test definition run by SilkCentral Test Manager, as its test manager web
 * service returns it: the status is 1 for passed, 2 for failed and 3 for not executed; the
 * duration is in seconds.
 */
public class TestDefinitionResult implements Serializable {

    private static final long serialVersionUID = -1818470106006512946L;

    public static final int PASSED = 1;
    public static final int FAILED = 2;
    public static final int NOT_EXECUTED = 3;

    private String name;
    private int status;
    private int duration;
    private int errors;
    private int warnings;

    public TestDefinitionResult() {
    }

    public TestDefinitionResult(String name, int status, int duration, int errors, int warnings) {
        this.name = name;
        this.status = status;
        this.duration = duration;
        this.errors = errors;
        this.warnings = warnings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }
}
