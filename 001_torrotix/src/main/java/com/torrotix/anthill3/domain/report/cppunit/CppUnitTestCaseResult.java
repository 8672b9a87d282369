package com.torrotix.anthill3.domain.report.cppunit;

/**
 * One CppUnit test, successful or failed. A failed test carries its FailureType, message and,
 * when given, the file and line of the failure. CppUnit reports an unexpected exception with the
 * FailureType "Error" and a failed assertion with "Assertion".
 */
public class CppUnitTestCaseResult {

    private static final String FAILURE_TYPE_ERROR = "Error";

    private String id = null;
    private String name = null;
    private String scope = null;
    private String failureType = null;
    private String message = null;
    private String file = null;
    private String line = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the test name without its scope, e.g. "testAdd" for "Math::testAdd"
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the part before the first "::" of the full name, which names the suite
     */
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    /**
     * @return the FailureType of a failed test, null for a successful one
     */
    public String getFailureType() {
        return failureType;
    }

    public void setFailureType(String failureType) {
        this.failureType = failureType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    /**
     * @return true when the test ended in an error (FailureType "Error", in any case)
     */
    public boolean isError() {
        return FAILURE_TYPE_ERROR.equalsIgnoreCase(failureType);
    }

    /**
     * @return true when the test failed other than by an error, such as a failed assertion
     */
    public boolean isFailure() {
        return failureType != null && !isError();
    }
}
