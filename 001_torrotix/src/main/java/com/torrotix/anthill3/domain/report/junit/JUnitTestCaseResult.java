/*
 * Mutable record of one test case: its name, class name and time in milliseconds. It also holds
 * ordered lists of the error and failure details added by the unmarshaller. Both lists are created
 * in the constructor, so the add, array and count methods never meet null.
 */
package com.torrotix.anthill3.domain.report.junit;

import java.util.ArrayList;
import java.util.List;

public class JUnitTestCaseResult {
    
    //**************************************************************************
    // Fields
    //**************************************************************************

    private long time = 0;
    private String className = null;
    private String name = null;
    /**
     * Raw lists holding JUnitErrorDetail and JUnitFailureDetail objects.
     */
    private List errorList = null;
    private List failureList = null;
    
    //**************************************************************************
    // Constructors
    //**************************************************************************
    
    public JUnitTestCaseResult() {
        errorList = new ArrayList();
        failureList = new ArrayList();
    }
    
    //**************************************************************************
    // Public Methods
    //**************************************************************************
    
    public void setTime(long time) {
        this.time = time;
    }
     
    public long getTime() {
        return time;
    }
    
    public void setClassName(String className) {
        this.className = className;
    }
    
    public String getClassName() {
        return className;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public void addError(JUnitErrorDetail error) {
        errorList.add(error);
    }
    
    /**
     * A new array is built on each call; the detail objects inside are shared with this result.
     */
    public JUnitErrorDetail[] getErrorArray() {
        JUnitErrorDetail[] result = new JUnitErrorDetail[errorList.size()];
        errorList.toArray(result);
        return result;
    }
    
    /**
     * This counts detail elements, not cases. A case with three error elements returns 3 here,
     * while its suite counts it as one error.
     */
    public int getErrorCount() {
        return errorList.size();
    }
    
    public void addFailure(JUnitFailureDetail failure) {
        failureList.add(failure);
    }
    
    public JUnitFailureDetail[] getFailureArray() {
        JUnitFailureDetail[] result = new JUnitFailureDetail[failureList.size()];
        failureList.toArray(result);
        return result;
    }
    
    /**
     * A case that also has errors still reports its failures here, even though its suite counts it
     * only as an error.
     */
    public int getFailureCount() {
        return failureList.size();
    }
}
