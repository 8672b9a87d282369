package com.torrotix.anthill3.dashboard.changes;

import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A build and its change sets.
 */
public class Build
    implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    
    
    private Long id;
    private WorkflowStatusEnum status;
    private String project;
    private Long projectId;
    private String workflow;
    private Long workflowId;
    /**
     * Starts as an empty list, so getChangeSets works before setChangeSets is called.
     */
    private List changeSets = Collections.EMPTY_LIST;
    private String stamp;
    
    
    
    public Build(Long id, WorkflowStatusEnum status, String project,
                 Long projectId, String workflow, Long workflowId,
                 String stamp) {
        this.id = id;
        this.status = status;
        this.project = project;
        this.projectId = projectId;
        this.workflow = workflow;
        this.workflowId = workflowId;
        this.stamp = stamp;
    }
    
    
    
    public Long getId() {
        return this.id;
    }
    
    
    
    public WorkflowStatusEnum getStatus() {
        return this.status;
    }
    
    
    
    public String getProject() {
        return this.project;
    }
    
    
    
    public Long getProjectId() {
        return this.projectId;
    }
    
    
    
    public String getWorkflow() {
        return this.workflow;
    }
    
    
    
    public Long getWorkflowId() {
        return this.workflowId;
    }
    
    
    
    /**
     * This is a read-only view of the stored list, not a copy.
     */
    public List getChangeSets() {
        return Collections.unmodifiableList(this.changeSets);
    }
    
    
    
    /**
     * Keeps the link in both directions: every change set given here gets this build added to its
     * builds. The list is stored as given, and null is stored as an empty list. Calling this twice
     * with the same sets adds this build to them twice.
     */
    void setChangeSets(List changeSets) {
        this.changeSets = (changeSets != null) ? changeSets : Collections.EMPTY_LIST;
        
        // Add ourselves to our changeSets
        for (int i = 0; ((changeSets != null) && (i < changeSets.size())); i++) {
            ChangeSet changeSet = (ChangeSet)changeSets.get(i);
            changeSet.addBuild(this);
        }
    }
    
    
    
    public String getStamp() {
        return this.stamp;
    }
}
