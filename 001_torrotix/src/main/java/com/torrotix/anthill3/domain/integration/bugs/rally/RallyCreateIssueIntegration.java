/*
 * Holds the seven Rally-specific fields that a create-issue step needs on top of what
 * CreateIssueIntegration carries, each a plain string. Every setter compares the incoming value
 * with the current one through ObjectUtil.isEqual. Only when they differ does it call setDirty and
 * store the value, so writes that change nothing leave the dirty flag alone.
 * duplicateCommonAttributes lets the superclass copy its attributes first and then pushes all
 * seven values into another instance through those same setters. The type parameter lets that
 * method accept and return the concrete subclass type.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegration;
import com.torrotix.commons.util.ObjectUtil;

/**
 * Represents a Rally integration configuration.
 */
//------------------------------------------------------------------------------
public class RallyCreateIssueIntegration<T extends RallyCreateIssueIntegration>
    extends CreateIssueIntegration<T>  {
    
    /**
     * Serialization identifier for this class; changing it stops previously serialized instances
     * from deserializing.
     */
    private static final long serialVersionUID = -7602219936716049790L;

    /**
     * Stored under different names in each format: "Requirement" in the step descriptor,
     * "requirement-key" in XML import/export and "requirementKey" in the marshaller.
     */
    private String requirementKey;
    
    private String severityId;
    
    private String priorityId;
    
    private String submittedBy;
    
    private String environment;
    
    /**
     * Exported under the name "state" by both XML classes and labelled "State" in the descriptor,
     * while field metadata lookups use this field name, defectState.
     */
    private String defectState;
    
    private String foundInBuild;
    
    /**
     * Default Constructor
     */
    // --------------------------------------------------------------------------
    public RallyCreateIssueIntegration() {
        // Leaves all seven Rally fields null; RallyCreateIssueIntegrationStepConfig's default
        // constructor uses this form.
        super();
    }

    
    /**
     * @return Returns the environment.
     */
    // --------------------------------------------------------------------------
    public String getEnvironment() {
        return environment;
    }

    
    /**
     * @param environment The environment to set.
     */
    // --------------------------------------------------------------------------
    public void setEnvironment(String environment) {
        // Example: with environment already "QA", setEnvironment("QA") does nothing, while
        // setEnvironment("Prod") calls setDirty and then stores "Prod".
        if (!ObjectUtil.isEqual(getEnvironment(), environment)) {
            setDirty();
            this.environment = environment;
        }
    }

    
    /**
     * @return Returns the requirementKey.
     */
    // --------------------------------------------------------------------------
    public String getRequirementKey() {
        return requirementKey;
    }

    
    /**
     * @param requirementKey The requirementKey to set.
     */
    // --------------------------------------------------------------------------
    public void setRequirementKey(String requirementKey) {
        if (!ObjectUtil.isEqual(getRequirementKey(), requirementKey)) {
            setDirty();
            this.requirementKey = requirementKey;
        }
    }

    
    /**
     * @return Returns the severityId.
     */
    // --------------------------------------------------------------------------
    public String getSeverityId() {
        return severityId;
    }

    
    /**
     * @param severityId The severityId to set.
     */
    // --------------------------------------------------------------------------
    public void setSeverityId(String severityId) {
        if (!ObjectUtil.isEqual(getSeverityId(), severityId)) {
            setDirty();
            this.severityId = severityId;
        }
    }

    
    /**
     * @return Returns the priorityId.
     */
    // --------------------------------------------------------------------------
    public String getPriorityId() {
        return priorityId;
    }

    
    /**
     * @param priorityId The priorityId to set.
     */
    // --------------------------------------------------------------------------
    public void setPriorityId(String priorityId) {
        if (!ObjectUtil.isEqual(getPriorityId(), priorityId)) {
            setDirty();
            this.priorityId = priorityId;
        }
    }

    
    /**
     * @return Returns the submittedBy.
     */
    // --------------------------------------------------------------------------
    public String getSubmittedBy() {
        return submittedBy;
    }

    
    /**
     * @param submittedBy The submittedBy to set.
     */
    // --------------------------------------------------------------------------
    public void setSubmittedBy(String submittedBy) {
        if (!ObjectUtil.isEqual(getSubmittedBy(), submittedBy)) {
            setDirty();
            this.submittedBy = submittedBy;
        }
    }

    
    /**
     * @return the defectState
     */
    // --------------------------------------------------------------------------
    public String getDefectState() {
        return defectState;
    }

    
    /**
     * @param newDefectState sets defectState to newDefectState
     */
    // --------------------------------------------------------------------------
    public void setDefectState(String newDefectState) {
        if (!ObjectUtil.isEqual(this.getDefectState(), newDefectState)) {
            setDirty();
            defectState = newDefectState;
        }
    }

    /**
     * @return the foundInBuild
     */
    public String getFoundInBuild() {
        return foundInBuild;
    }

    /**
     * @param foundInBuild the foundInBuild to set
     */
    public void setFoundInBuild(String foundInBuild) {
        if (!ObjectUtil.isEqual(getFoundInBuild(), foundInBuild)) {
            setDirty();
            this.foundInBuild = foundInBuild;
        }
    }

    /**
     * @param anIntegration integration to copy common attributes to
     */
    // --------------------------------------------------------------------------
    @Override
    protected T duplicateCommonAttributes(T anIntegration) {
        // Superclass attributes are copied first. The seven Rally fields follow through their
        // setters, so the target is marked dirty for each value that isEqual finds different from
        // what it already holds.
        super.duplicateCommonAttributes(anIntegration);
        
        anIntegration.setRequirementKey(getRequirementKey());
        anIntegration.setSeverityId(getSeverityId());
        anIntegration.setPriorityId(getPriorityId());
        anIntegration.setSubmittedBy(getSubmittedBy());
        anIntegration.setEnvironment(getEnvironment());
        anIntegration.setDefectState(getDefectState());
        anIntegration.setFoundInBuild(getFoundInBuild());
        
        // Returns the same instance that was passed in, typed as T, so callers keep the concrete
        // subclass type.
        return anIntegration;
    }
}
