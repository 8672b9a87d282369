/*
 * Deletes one job trace and commits the current unit of work so the deletion takes effect, turning
 * any commit failure into a CommandException. When debug logging is on and the trace has a start
 * date, it first logs the trace's age split into days and hours.
 */
package com.torrotix.anthill3.command.jobtrace;

import com.torrotix.anthill3.domain.jobtrace.vanilla.VanillaJobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *  This command deletes a miscellaneous JobTrace.
 */
public class DeleteMiscJobCommand
extends Command {
    /** SVUID */
    private static final long serialVersionUID = 1538780176643992101L;

    /**
     * Used only for the optional age message in execute.
     */
    private static final Logger log =
        Logger.getLogger(DeleteMiscJobCommand.class);

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************
    public DeleteMiscJobCommand(Set<String> secureValues, VanillaJobTrace jobTrace) {
        // The secure values go to the Command base class; this class only keeps the trace.
        super(secureValues);
        this.jobTrace = jobTrace;
    }

    //**********************************************************************************************
    // INSTANCE METHODS
    //**********************************************************************************************
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        // The start date check avoids a NullPointerException when the trace never started.
        // Example: an age of 50 hours logs as 2 days 2 hours, because integer division drops
        // partial hours and days.
        if (log.isDebugEnabled() && (jobTrace.getStartDate() != null)) {
            long ageMillis = (new Date()).getTime() - jobTrace.getStartDate().getTime();
            long ageTotalHours = ageMillis / 1000L / 60L / 60L;
            log.debug("age of job is "+(ageTotalHours / 24L)+" days "+(ageTotalHours % 24L)+" hours");
        }

        // delete the trace.
        jobTrace.delete();

        // The delete is not final until this commit succeeds.
        UnitOfWork uow = UnitOfWork.getCurrent();
        try {
            uow.commit();
        }
        catch (PersistenceException pe) {
            // ignore the failure to cancel
            try {
                // Cancelling undoes the failed unit of work. Its own exception is swallowed so
                // that the commit failure is what reaches the caller.
                uow.cancel();
            }
            catch (PersistenceException e) {}

            // Wraps the commit exception, not any exception from the cancel.
            throw new CommandException(pe);
        }

        // The command has no result value.
        return null;
    }

    //**********************************************************************************************
    // ATTRIBUTES
    //**********************************************************************************************
    /** The job trace to delete */
    private VanillaJobTrace jobTrace = null;

}
