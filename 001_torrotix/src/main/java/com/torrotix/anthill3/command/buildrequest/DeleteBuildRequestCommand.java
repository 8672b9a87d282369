/*
 * Deletes one build request, then commits the unit of work from UnitOfWork.getCurrent(); if the
 * commit fails, that unit of work is cancelled and the failure is rethrown as a CommandException.
 */
package com.torrotix.anthill3.command.buildrequest;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeleteBuildRequestCommand extends Command {

    private static final long serialVersionUID = 1538780176643992101L;

    private static final Logger log = Logger.getLogger(DeleteBuildRequestCommand.class);

    private BuildRequest buildRequest = null;

    public DeleteBuildRequestCommand(Set<String> secureValues, BuildRequest buildRequest) {
        super(secureValues);

        this.buildRequest = buildRequest;
    }

    @Override
    public Object execute() throws CommandException {
        // The age is worked out and logged only when debug logging is on and the request has a
        // date, so a null date never reaches getTime().
        if (log.isDebugEnabled() && buildRequest.getDate() != null) {
            long ageMillis = (new Date()).getTime() - buildRequest.getDate().getTime();
            // Truncates to whole hours, e.g. 49 hours gives "2 days 1 hours".
            long ageTotalHours = (ageMillis / 1000 / 60 / 60);
            log.debug("age of request is " + (ageTotalHours / 24) + " days "+ (ageTotalHours % 24) + " hours");
        }
        
        buildRequest.delete();
        
        UnitOfWork uow = UnitOfWork.getCurrent();
        // persist the changes to the database
        try {
            uow.commit();
        }
        catch (PersistenceException e) {
            try {
                // A failing cancel is swallowed so the commit's exception is the one wrapped.
                uow.cancel();
            }
            catch (PersistenceException ignored) {
            }

            throw new CommandException(e);
        }
        
        return null;
    }

}
