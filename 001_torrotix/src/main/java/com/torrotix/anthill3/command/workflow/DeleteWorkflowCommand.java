/*
 * Deletes one workflow case and commits the current unit of work, turning a commit failure into a
 * CommandException after trying to cancel that unit of work.
 */
package com.torrotix.anthill3.command.workflow;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This command deletes a workflow instance.
 */
public class DeleteWorkflowCommand extends Command {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(DeleteWorkflowCommand.class);
    
    /** The workflow to delete. */
    private WorkflowCase workflow = null;
    
    public DeleteWorkflowCommand(Set<String> secureValues, WorkflowCase workflow) {
        super(secureValues);
        
        this.workflow = workflow;
    }
    
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        // The age is computed only for debug logging, and only when a start date is known.
        if (log.isDebugEnabled() 
                && workflow.getStartDate() != null) {
            
            long ageMillis = new Date().getTime() - workflow.getStartDate().getTime();
            // Integer division truncates: 90,000,000 ms gives 25 hours, which is logged as 1 days
            // 1 hours.
            long ageTotalHours = ageMillis / 1000 / 60 / 60;
            
            log.debug("age of workflow is " + (ageTotalHours / 24) + " days " 
                    + (ageTotalHours % 24) + " hours");
        }
        
        workflow.delete();
        
        // The deletion becomes persistent only through this commit of the current unit of work.
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            uow.commit();
        }
        catch (PersistenceException e) {
            try {
                // A failing cancel is ignored, so the commit exception is the one reported.
                uow.cancel();
            }
            catch (PersistenceException e1) {
            }
            
            throw new CommandException(e);
        }
        
        return null;
    }
}
