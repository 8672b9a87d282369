package com.torrotix.anthill3.domain.test.sctm;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.test.sctm.RunSCTMStep;

import java.util.HashMap;

/**
 * Settings from which a RunSCTMStep is built: the project to select tests from, the test names to
 * run, whether missing tests are tolerated, and the execution server host and port.
 */
public class RunSCTMStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;

    private String resultPath = null;
    
    /**
     * The project name in SCTM the set of tests will be selected from
     */
    private String projectName = null;
    
    /**
     * The list of tests that will be run.
     */
    private String[] testNameArray = new String[0];
    
    /**
     * Ignore any missing tests. Don't fail the build if there are some.
     */
    private boolean ignoreMissingTests = false;
    private HashMap runProperties = new HashMap();

    private String buildNumber = "0";
    private String versionNumber = "0";
    private String executionServerName = "";
    /**
     * Stays -1 until a port is set, and is marshalled as that value.
     */
    private int executionServerPort = -1;

    public RunSCTMStepConfig() {
        super(null);
    }
    
    protected RunSCTMStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Falls back to a fixed label while no name has been set, so the step always has a display
     * name.
     */
    public String getName() {
        return (super.getName() != null ? super.getName() : "Run Silk Central");
    }

    /**
     * @return Returns the resultPath.
     */
    public String getResultPath() {
        return resultPath;
    }

    /**
     * @param resultPath The resultPath to set.
     */
    public void setResultPath(String resultPath) {
        setDirty();
        this.resultPath = resultPath;
    }
    /**
     * @return Returns the projectName.
     */
    public String getProjectName() {
        return projectName;
    }
    /**
     * @param projectName The projectName to set.
     */
    public void setProjectName(String projectName) {
        setDirty();
        this.projectName = projectName;
    }
    /**
     * @return Returns the testNameArray.
     */
    public String[] getTestNameArray() {
        // Hands out a copy, so callers cannot change the stored array in place. A null array is
        // returned as null.
        return (testNameArray == null ? null : testNameArray.clone());
    }
    /**
     * @param testNameArray The testNameArray to set.
     */
    public void setTestNameArray(String[] testNameArray) {
        setDirty();
        // Stores a copy, so later changes to the caller's array do not reach this config. Null is
        // kept as null.
        this.testNameArray = (testNameArray == null ? null : testNameArray.clone());
    }
    /**
     * @return Returns the ignoreMissingTests.
     */
    public boolean isIgnoreMissingTests() {
        return ignoreMissingTests;
    }
    /**
     * @param ignoreMissingTests The ignoreMissingTests to set.
     */
    public void setIgnoreMissingTests(boolean ignoreMissingTests) {
        setDirty();
        this.ignoreMissingTests = ignoreMissingTests;
    }
    /**
     * @return Returns the executionServerName.
     */
    public String getExecutionServerName() {
        return executionServerName;
    }
    /**
     * @param executionServerName The executionServerName to set.
     */
    public void setExecutionServerName(String executionServerName) {
        setDirty();
        this.executionServerName = executionServerName;
    }
    /**
     * @return Returns the executionServerPort.
     */
    public int getExecutionServerPort() {
        return executionServerPort;
    }
    /**
     * @param executionServerPort The executionServerPort to set.
     */
    public void setExecutionServerPort(int executionServerPort) {
        setDirty();
        this.executionServerPort = executionServerPort;
    }
    
    /**
     * The step is built from this config, then receives the attributes shared by all steps.
     */
    public Step buildStep() {
        RunSCTMStep result = new RunSCTMStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * Copies the common attributes, the project name, the missing-test flag, the test names and the
     * execution server host and port.
     * The test names pass through both the getter and the setter, so the duplicate gets its own
     * array.
     */
    public StepConfig duplicate() {
        RunSCTMStepConfig result = new RunSCTMStepConfig();
    
        duplicateCommonAttributes(result);
        
        result.setProjectName(getProjectName());
        result.setIgnoreMissingTests(isIgnoreMissingTests());
        result.setTestNameArray(getTestNameArray());
        result.setExecutionServerName(getExecutionServerName());
        result.setExecutionServerPort(getExecutionServerPort());
        
        return result;
    }
}
