/*
 * Deletes finished miscellaneous job traces of one project that started no later than the safe
 * date. perform reads every misc trace of the project and filters them into a list. It then runs
 * one DeleteMiscJobCommand per entry while showing progress in the thread name. The volatile
 * aborted flag set by abort0 is checked after the read phase and after each deletion, so an abort
 * never interrupts a command mid-run.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.command.jobtrace.DeleteMiscJobCommand;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

public class CleanupMiscJobsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupMiscJobsStep.class);

    private Project project;

    private Date safeDate;

    /**
     * Volatile so that a write made in abort0 on another thread is seen by the loops in perform.
     */
    private volatile boolean aborted;

    /**
     * CTOR
     */
    public CleanupMiscJobsStep(Project project, Date safeDate) {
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
            VanillaJobTrace jobTrace;
            VanillaJobTrace jobTraceArray[];
        
            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
                log.debug("Cleaning up Misc Jobs from before " + formatter.format(safeDate));
            }
        
            ArrayList<VanillaJobTrace> toDeleteList = new ArrayList<VanillaJobTrace>();
        
            // Age filtering is done in the loop below rather than by this call.
            jobTraceArray = VanillaJobTraceFactory.getInstance().restoreAllMiscForProject(project, null, null);
            for (int i = 0; i < jobTraceArray.length; i++) {
                jobTrace = jobTraceArray[i];
            
                // A null end date marks a job still running, and its trace is kept.
                if (jobTrace.getEndDate() == null) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is running");
                    }
                    continue;
                }
            
                // Equal start dates count as old enough: safeDate 10:00 deletes a job started at
                // 10:00 but skips one started at 10:01.
                if (safeDate.before(jobTrace.getStartDate())) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is too young");
                    }
                    continue;
                }
            
                toDeleteList.add(jobTrace);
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
                for (VanillaJobTrace jobTrace2 : toDeleteList) {
                    i++;
                    // E.g. base name "worker" with 1,250 traces reads "worker: 3 of 1,250" during
                    // the third deletion.
                    thread.setName(String.format("%s: %,d of %,d", threadName, i, toDeleteList.size()));
                
                    DeleteMiscJobCommand command;
                    command = new DeleteMiscJobCommand(secureValues, jobTrace2);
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
