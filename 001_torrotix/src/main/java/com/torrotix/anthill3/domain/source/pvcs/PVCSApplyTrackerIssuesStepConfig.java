/*
 * Holds the query name and project name for a PVCS step that applies tracker issues, and builds a
 * PVCSApplyTrackerIssuesStep from them. buildStep hands this config to the step and copies the
 * common step attributes onto it. duplicate makes a fresh config carrying the common attributes
 * and both names.
 */
package com.torrotix.anthill3.domain.source.pvcs;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.pvcs.PVCSApplyTrackerIssuesStep;

public class PVCSApplyTrackerIssuesStepConfig
    extends StepConfig {

    private static final long serialVersionUID = 1L;
    
    // Persistent Attributes --------------------------------------------------
    
    private String queryName;
    /**
     * Both names stay null until set. The XML marshaller writes no element for a null name.
     */
    private String projectName;

    // Constructors ---------------------------------------------------------

    public PVCSApplyTrackerIssuesStepConfig() {
        super(null);
    }
    
    /**
     * Passes isNew to the superclass without setting either name.
     */
    protected PVCSApplyTrackerIssuesStepConfig(boolean isNew) {
        super(isNew);
    }
    
    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------

    @Override
    public Step buildStep() {
        PVCSApplyTrackerIssuesStep result = new PVCSApplyTrackerIssuesStep(this);
        
        // The step receives the config in its constructor and the common attributes afterwards.
        copyCommonStepAttributes(result);
        
        return result;
    }

    @Override
    public StepConfig duplicate() {
        // The common attributes are copied, along with queryName and projectName.
        PVCSApplyTrackerIssuesStepConfig result = new PVCSApplyTrackerIssuesStepConfig();
        
        duplicateCommonAttributes(result);
        result.setQueryName(this.queryName);
        result.setProjectName(this.projectName);
        
        return result;
    }
    
    
    // Properties -------------------------------------------------------------

    /** 
     * @return the projectName
     */
    public String getProjectName() {
        return this.projectName;
    }

    /**
     * @param projectName the projectName to set
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /** 
     * @return the queryName
     */
    public String getQueryName() {
        return this.queryName;
    }

    /**
     * @param queryName the queryName to set
     */
    public void setQueryName(String queryName) {
        this.queryName = queryName;
    }
}
