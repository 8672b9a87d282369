/*
 * Holds the five string settings of a Quality Center test-set step, builds the runnable step from
 * them and copies itself. Each setter calls setDirty before storing the value, so any change marks
 * the config as modified, including one made through duplicate or an XML import. getName falls
 * back to a fixed label when the inherited name is null. buildStep hands this config to the new
 * step and then copies the shared step attributes onto it.
 */
package com.torrotix.anthill3.domain.test.mqc;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.test.mqc.RunQualityCenterTestSetStep;

public class RunQualityCenterTestSetStepConfig
    extends StepConfig {
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************
    
    public RunQualityCenterTestSetStepConfig() {
        // null cannot bind to the boolean overload, so this selects the superclass constructor
        // that has a reference-typed parameter.
        super(null);
    }
    
    protected RunQualityCenterTestSetStepConfig(boolean newConfig) {
        super(newConfig);
    }

    //**********************************************************************************************
    // Accessors
    //**********************************************************************************************

    private String folder;
    /**
     * These fields have no initializer, so each stays null until a setter, an import or unmarshal
     * supplies it; duplicate passes such nulls through unchanged.
     */
    private String testSet;
    private String remoteAgent;
    private String projectName;
    private String domainName;
    /**
     * @return Returns the folder.
     */
    public String getFolder() {
        return folder;
    }

    /**
     * @param folder
     *            The folder to set.
     */
    public void setFolder(String folder) {
        // setDirty runs even when the new value equals the old one, so any setter call flags the
        // config.
        setDirty();
        this.folder = folder;
    }

    /**
     * @return Returns the testSet.
     */
    public String getTestSet() {
        return testSet;
    }

    /**
     * @param testSet
     *            The testSet to set.
     */
    public void setTestSet(String testSet) {
        setDirty();
        this.testSet = testSet;
    }

    /**
     * @return Returns the remoteAgent.
     */
    public String getRemoteAgent() {
        return remoteAgent;
    }

    /**
     * @param remoteAgent
     *            The remoteAgent to set.
     */
    public void setRemoteAgent(String remoteAgent) {
        setDirty();
        this.remoteAgent = remoteAgent;
    }

    //**********************************************************************************************
    // Abstract Methods
    //**********************************************************************************************

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        // A stored name wins; for example, with super.getName() null the result is "Run
        // QualityCenter Test Sets".
        return super.getName() != null ? super.getName() : "Run QualityCenter Test Sets";
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        RunQualityCenterTestSetStep result = 
            new RunQualityCenterTestSetStep(this);
        // Runs after construction so the shared attributes land on the finished step object.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        RunQualityCenterTestSetStepConfig result =
            new RunQualityCenterTestSetStepConfig();
        // Common attributes are copied first, then the five settings through the getters; each
        // setter also marks the copy dirty.
        duplicateCommonAttributes(result);
        result.setFolder(getFolder());
        result.setTestSet(getTestSet());
        result.setRemoteAgent(getRemoteAgent());
        result.setDomainName(getDomainName());
        result.setProjectName(getProjectName());
        return result;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        setDirty();
        this.projectName = projectName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        setDirty();
        this.domainName = domainName;
    }
    
    @Override
    protected void duplicateCommonAttributes(StepConfig stepConfig) {
        super.duplicateCommonAttributes(stepConfig);
    }
}
