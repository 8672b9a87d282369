package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.domain.workflow.WorkflowCase;

/**
 * Task that completes a workflow through its runner.
 * 
 * @see WorkflowServiceServer
 */
class CompleteWorkflowTask
    implements Runnable {
    final WorkflowRunner runner;
    final WorkflowCase workflowCase;
    final WorkflowServiceServer server;
    
    /**
     * Creates a task for the given workflow and its runner.
     */
    CompleteWorkflowTask(WorkflowServiceServer server, WorkflowRunner runner, WorkflowCase workflowCase) {
        this.server = server;
        this.runner = runner;
        this.workflowCase = workflowCase;
    }
    
    /**
     * Handles the task execution.  Invokes the complete method on the runner.
     */
    @Override
    public void run() {
        // A runtime exception thrown by complete propagates to whichever thread or executor runs
        // this task.
        runner.complete(workflowCase);
    }
}
