/*
 * Query filter for operations summaries. AbstractQueryFilter supplies page number and rows per
 * page, and this class can narrow the query by project, workflow and workflow case, each held as a
 * Handle. Each criterion can be set from a domain object, converted with Handle.valueOf, or from a
 * Handle directly. The most recent setter call for a criterion replaces the earlier value.
 */
package com.torrotix.anthill3.dashboard.operations;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.AbstractQueryFilter;

public class OperationsWorkflowCaseSummaryFilter extends AbstractQueryFilter {
    //fields------------------------------------------------------------
    private static final long serialVersionUID = 1;

    /**
     * Package-private, so code in the same package can read or write these handles without the
     * setters.
     */
    Handle projectHandle;
    Handle workflowHandle;
    Handle workflowCaseHandle;
    

    //constructors------------------------------------------------------
    public OperationsWorkflowCaseSummaryFilter(int pageNumber, int rowsPerPage) {
        super(pageNumber, rowsPerPage);
    }

    public void setProject(Project project) {
        this.projectHandle = Handle.valueOf(project);
    }
    
    public void setProjectHandle(Handle projectHandle) {
        this.projectHandle = projectHandle;
    }
    
    public Handle getProjectHandle() {
        return this.projectHandle;
    }
    
    public void setWorkflow(Workflow workflow) {
        this.workflowHandle = Handle.valueOf(workflow);
    }
    
    /**
     * Overloads setWorkflow instead of using a setWorkflowHandle name. A literal setWorkflow(null)
     * call is therefore ambiguous at compile time and needs a cast to pick the overload.
     */
    public void setWorkflow(Handle workflowHandle) {
        this.workflowHandle = workflowHandle;
    }
    
    public Handle getWorkflowHandle() {
        return this.workflowHandle;
    }

    public void setWorkflowCase(WorkflowCase wfCase) {
        this.workflowCaseHandle = Handle.valueOf(wfCase);
    }
    
    public Handle getWorkflowCaseHandle() {
        return this.workflowCaseHandle;
    }
    
    public void setWorkflowCaseHandle(Handle workflowCaseHandle) {
        this.workflowCaseHandle = workflowCaseHandle;
    }
}
