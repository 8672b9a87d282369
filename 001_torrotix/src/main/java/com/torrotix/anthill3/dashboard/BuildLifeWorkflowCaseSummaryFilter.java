package com.torrotix.anthill3.dashboard;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.AbstractQueryFilter;

/**
 * A paged query filter for build life workflow case summaries.
 */
public class BuildLifeWorkflowCaseSummaryFilter extends AbstractQueryFilter {

    private static final long serialVersionUID = 1L;

    Handle projectHandle;
    Handle originatingWorkflowHandle;
    Handle workflowCaseHandle;
    
    /**
     * Page number and rows per page are handed to the superclass unchanged.
     */
    public BuildLifeWorkflowCaseSummaryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }
    
    /**
     * This and setProjectHandle write the same field, so whichever is called last wins.
     */
    public void setProject(Project project) {
        this.projectHandle = Handle.valueOf(project);
    }

    /**
     * Set the projectHandle of the queried object to the projectHandle provided.
     * @param projectHandle
     */
    public void setProjectHandle(Handle projectHandle) {
        this.projectHandle = projectHandle;
    }
    
    /**
     * Returns the project handle to filter on.
     * @return
     */
    public Handle getProjectHandle() {
        return projectHandle;
    }
    
    /**
     * Overloaded with the Handle form below. Both write originatingWorkflowHandle, and the last
     * call wins.
     */
    public void setOriginatingWorkflow(Workflow workflow) {
        this.originatingWorkflowHandle = Handle.valueOf(workflow);
    }
    
    /**
     * Set the originating workflow to filter on.
     * 
     * @param workflowHandle
     */
    public void setOriginatingWorkflow(Handle workflowHandle) {
        this.originatingWorkflowHandle = workflowHandle;
    }
    
    
    public Handle getOriginatingWorkflowHandle() {
        return this.originatingWorkflowHandle;
    }

    
    /**
     * Shares its field with setWorkflowCaseHandle, so the last call wins.
     */
    public void setWorkflowCase(WorkflowCase wfCase) {
        this.workflowCaseHandle = Handle.valueOf(wfCase);
    }

    public Handle getWorkflowCaseHandle() {
        return workflowCaseHandle;
    }

    public void setWorkflowCaseHandle(Handle workflowCaseHandle) {
        this.workflowCaseHandle = workflowCaseHandle;
    }
}
