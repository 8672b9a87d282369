/*
 * Force-aborts a workflow case inside the current unit of work. It reloads the case, and unless
 * the case's status reports done, it logs the requesting user on the build request, sets the case
 * to ABORTED with an end date, and hands each job trace to the server's abortJobTrace. A case that
 * is already done is only logged at info level and left unchanged; a null status takes the abort
 * path.
 */
package com.torrotix.anthill3.services.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowStatusEnum;
import com.torrotix.anthill3.persistence.Transaction;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;

class ForceAbortTransaction
    implements Transaction {
    
    final WorkflowCase workflowCase;
    final WorkflowServiceServer server;
    
    ForceAbortTransaction(WorkflowServiceServer server, WorkflowCase workflowCase) 
    throws PersistenceException {
        this.server = server;
        this.workflowCase = workflowCase;
    }    
    
    @Override
    public void run()
    throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        // Every change below is made on this reloaded copy, wcase, not on the instance passed to
        // the constructor.
        WorkflowCase wcase = uow.reload(workflowCase);
        BuildRequest request = wcase.getRequest();
        WorkflowStatusEnum wstatus = wcase.getStatus();
        
        if (wstatus != null && wstatus.isDone()) {
            String msg = "Requested to force-abort Workflow %s but it is not in a force abortable status (has status=%s)";
            WorkflowService.log.info(String.format(msg, workflowCase.getId(), wstatus));
        }
        else {
            // One timestamp serves as the case end date.
            Date endDate = new Date();
            
            // The user comes from the current unit of work, not from the case, so the message
            // names whoever runs this transaction.
            User user = UnitOfWork.getCurrent().getUser();
            request.logMessage("Force Aborting Workflow by User " + user + " (" + user.getId() + ")");
            request.setDirty();
            
            wcase.setStatus(WorkflowStatusEnum.ABORTED);
            wcase.setEndDate(endDate);
            
            // go through each job trace and mark them as aborted
            JobTrace[] jobTraceArray = wcase.getJobTraceArray();
            // Job traces are aborted only after the case itself has been set to ABORTED.
            for (JobTrace jobTrace : jobTraceArray) {
                server.abortJobTrace(jobTrace);
            }
        }
    }
}
