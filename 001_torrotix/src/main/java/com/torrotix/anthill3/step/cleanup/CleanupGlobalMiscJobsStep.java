/*
 * Deletes finished global miscellaneous job traces whose start is no later than the safe date.
 * perform works in two phases: it reads candidates from VanillaJobTraceFactory and filters them
 * into a list, then runs one DeleteMiscJobCommand per entry. The volatile aborted flag, set by
 * abort0, is checked between the phases and after each deletion, so an abort stops the run without
 * cutting short a command that is already executing.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.command.jobtrace.DeleteMiscJobCommand;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTraceFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

public class CleanupGlobalMiscJobsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupGlobalMiscJobsStep.class);

    private Date safeDate;

    /**
     * Volatile so that a write made in abort0 on another thread is seen by the loops in perform.
     */
    private volatile boolean aborted;

    /**
     * CTOR
     */
    public CleanupGlobalMiscJobsStep(Date safeDate) {
        this.safeDate = safeDate;
        // Throws NullPointerException with this message when safeDate is null, so no step is ever
        // created without a cut-off.
        Validate.notNull(safeDate, "Cleanup safe date can not be null");
    }

    /**
     * Perform cleanup.
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @Override
    public void perform() throws CommandException {
    
        try {
            VanillaJobTraceFactory vjtFactory = VanillaJobTraceFactory.getInstance();
            VanillaJobTrace jobTrace;
            VanillaJobTrace jobTraceArray[];
        
            boolean debugEnabled = log.isDebugEnabled();
            if (debugEnabled) {
                DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
                log.debug("Cleaning up Global Misc Jobs from before " + formatter.format(safeDate));
            }
        
            ArrayList<VanillaJobTrace> toDeleteList = new ArrayList<VanillaJobTrace>();
        
            // The results are still filtered below, so a trace is deleted only if it has ended and
            // started at or before safeDate.
            jobTraceArray = vjtFactory.restoreAllGlobalMiscOlderThan(safeDate);
            for (int i = 0; i < jobTraceArray.length; i++) {
                jobTrace = jobTraceArray[i];
            
                // A null end date is treated as a job still running, and its trace is kept.
                if (jobTrace.getEndDate() == null) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is running");
                    }
                    continue;
                }
            
                // A start exactly equal to safeDate is not "before", so it is deleted: with
                // safeDate 10:00, a job started at 10:00 goes on the list and one started at 10:01
                // is skipped.
                if (safeDate.before(jobTrace.getStartDate())) {
                    if (debugEnabled) {
                        log.debug("skipping Misc Job " + jobTrace.getId() + ": is too young");
                    }
                    continue;
                }
            
                toDeleteList.add(jobTrace);
            }
        
            // An abort during the read phase ends the step here, before any trace is deleted.
            if (aborted) {
                return;
            }
        
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            try {
                int i = 0;
                // Read once and handed to every delete command.
                Set<String> secureValues = ParameterResolver.getSecurePropertyValues();
                for (VanillaJobTrace jobTrace2 : toDeleteList) {
                    i++;
                    // Progress shows in the thread name, e.g. "worker: 3 of 1,250" for a base name
                    // "worker" and 1,250 traces; %,d adds grouping separators.
                    thread.setName(String.format("%s: %,d of %,d", threadName, i, toDeleteList.size()));
                
                    DeleteMiscJobCommand command;
                    command = new DeleteMiscJobCommand(secureValues, jobTrace2);
                    command.execute();
                
                    // Checked only after a command returns, so the current deletion always
                    // completes; the remaining traces are left in place.
                    if (aborted) {
                        break;
                    }
                }
            }
            finally {
                // Restores the original name even when a command throws, so the progress suffix
                // does not outlive this step on the thread.
                thread.setName(threadName);
            }
        }
        catch (PersistenceException e) {
            // Persistence failures raised in the try block reach the caller as the step's
            // CommandException.
            throw new CommandException(e);
        }
    } 

    @Override
    protected void abort0() {
        aborted = true;
    }
}
