/*
 * Holds the stored outcome of one test: its name, class name, message, result string and time,
 * under a parent TestSuite. The parent is kept both as an object and as a Handle, and the object
 * is rebuilt from the handle on first read. Every setter marks the object dirty before changing
 * the value.
 */
package com.torrotix.anthill3.domain.test;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.commons.util.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * This class contains the results of a single test but is NOT a unit test
 */
public class TestCase extends AbstractPersistent {
    private static final long serialVersionUID = 8687549803007805257L;
    
    private static final String UTF8_ELLIPSIS = "\u2026";
    
    ///////////////
    // Variables

    private TestSuite testSuite;
    private Handle testSuiteHandle;
    
    private String name;
    private String className;
    
    private String message;
    private String result;
    private int time;
    
    
    //////////////////
    // Initialization
    
    public TestCase() {
        super();
    }
    
    TestCase(boolean isNew) {
        super(isNew);
    }
    
    
    ///////////////////////
    // Property Accessors

    public TestSuite getTestSuite() {
        // The suite is resolved from the stored handle on the first call and cached for later
        // calls.
        if (testSuite == null) {
            testSuite = (TestSuite) testSuiteHandle.dereference();
        }
        return testSuite;
    }

    public void setTestSuite(TestSuite testSuite) {
        // access
        setDirty();
        // modify
        this.testSuite = testSuite;
        // The handle is replaced together with the object, so the stored reference matches the
        // suite held in memory.
        testSuiteHandle = new Handle(testSuite);
    }

    public String getName() {
        return name;
    }

    /**
     * Example: a 300-character name becomes its first 127 characters, the ellipsis and its last
     * 127 characters, 255 in all. Names of 255 characters or fewer, and null, pass through
     * unchanged.
     */
    public void setName(String name) {
        setDirty();
        // -- Long names are shortened in the middle, keeping both ends readable.
        this.name = StringUtils.abbreviateMiddle(name, UTF8_ELLIPSIS, 255);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        setDirty();
        // -- Long class names are shortened in the middle, keeping both ends readable.
        this.className = StringUtils.abbreviateMiddle(className, UTF8_ELLIPSIS, 512);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        setDirty();
        this.message = message;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        setDirty();
        this.result = result;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        setDirty();
        this.time = time;
    }

    /**
     * Uses the same Duration formatting that TestSuite applies to its summed time.
     */
    public String getFormattedDuration() {
        Duration duration = new Duration(time);
        return duration.getLeastUnit(true, true);
    }
    
    /**
     * Only a result equal to "success", ignoring case, counts as success. A null or any other
     * result, such as "failure" or "error", makes isFailure true.
     */
    public boolean isSuccess() {
        return ("success".equalsIgnoreCase(getResult()));
    }
    
    public boolean isFailure() {
        return !isSuccess();
    }
}
