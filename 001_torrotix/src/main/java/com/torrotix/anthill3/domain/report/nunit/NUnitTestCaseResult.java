package com.torrotix.anthill3.domain.report.nunit;

/**
 * One executed NUnit test case: its full name, time in milliseconds, and for a failed case the
 * failure message and stack trace.
 */
public class NUnitTestCaseResult {

    private String name = null;
    private long time = 0L;
    private boolean success = false;
    private String failureMessage = null;
    private String failureTrace = null;

    /**
     * @return the full name NUnit gives, such as "MyNamespace.MyFixture.TestAdd"
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * NUnit names a test case by its fixture's full class name, a dot, then the method. The class
     * name is the part before the last dot: "NS.Fixture.TestAdd" gives "NS.Fixture". A name
     * without a dot gives null.
     */
    public String getClassName() {
        String result = null;
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                result = name.substring(0, dot);
            }
        }
        return result;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public String getFailureTrace() {
        return failureTrace;
    }

    public void setFailureTrace(String failureTrace) {
        this.failureTrace = failureTrace;
    }
}
