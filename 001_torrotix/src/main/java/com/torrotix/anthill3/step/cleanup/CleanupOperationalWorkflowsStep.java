/*
 * Deletes finished workflow cases of one project that started no later than the safe date. perform
 * reads every workflow case of the project and filters them into a list. It then runs one
 * DeleteWorkflowCommand per entry while showing progress in the thread name. The volatile aborted
 * flag set by abort0 is checked after filtering and after each deletion, so an abort never
 * interrupts a command already running.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.command.workflow.DeleteWorkflowCommand;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

public class CleanupOperationalWorkflowsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupOperationalWorkflowsStep.class);

    private Project project;

    private Date safeDate;

    /**
     * Volatile so that a write made in abort0 on another thread is seen by the loops in perform.
     */
    private volatile boolean aborted;

    /**
     * CTOR
     */
    public CleanupOperationalWorkflowsStep(Project project, Date safeDate) {
        this.project = project;
        this.safeDate = safeDate;
    }

    /**
     * Perform cleanup.
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
        try {
            WorkflowCase workflow;
            WorkflowCase workflowArray[];
        
            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
                log.debug("Cleaning up Operational Workflows from before " + formatter.format(safeDate));
            }
        
            ArrayList<WorkflowCase> toDeleteList = new ArrayList<WorkflowCase>();
        
            // Every case of the project is read; age and completion are judged in the loop below.
            workflowArray = WorkflowCaseFactory.getInstance().restoreAllForProject(project);
            for (int i = 0; i < workflowArray.length; i++) {
                workflow = workflowArray[i];
            
                // A null end date is treated as a workflow still running, and it is kept.
                if (workflow.getEndDate() == null) {
                    if (debugEnabled) {
                        log.debug("skipping Workflow " + workflow.getId() + ": is running");
                    }
                    continue;
                }
            
                // Equal start dates count as old enough: safeDate 10:00 deletes a workflow started
                // at 10:00 but skips one started at 10:01.
                if (safeDate.before(workflow.getStartDate())) {
                    if (debugEnabled) {
                        log.debug("skipping Workflow " + workflow.getId() + ": is too young");
                    }
                    continue;
                }
            
                toDeleteList.add(workflow);
            }
        
            // An abort during filtering ends the step before anything is deleted.
            if (aborted) {
                return;
            }
        
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            try {
                int i = 0;
                // Read once and passed to every delete command.
                Set<String> secureValues = ParameterResolver.getSecurePropertyValues();
                for (WorkflowCase workflow2 : toDeleteList) {
                    i++;
                    // E.g. base name "worker" with 40 workflows reads "worker: 7 of 40" during the
                    // seventh deletion.
                    thread.setName(String.format("%s: %,d of %,d", threadName, i, toDeleteList.size()));
                
                    DeleteWorkflowCommand command;
                    command = new DeleteWorkflowCommand(secureValues, workflow2);
                    command.execute();
                
                    // Checked only after a command returns, so the current deletion always
                    // completes and the rest are left in place.
                    if (aborted) {
                        break;
                    }
                }
            }
            finally {
                // Restores the name even when a command throws, so the progress suffix does not
                // stay on the thread.
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }
    }

    @Override
    protected void abort0() {
        aborted = true;
    }
}
