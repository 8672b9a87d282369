/*
 * Deletes a project's build requests in the BUILD_LIFE_NOT_NEEDED or FAILED status that have no
 * build life, are complete, and have a workspace date no later than the safe date. perform gathers
 * requests from two status queries into one set and filters them into a list. It then runs a
 * DeleteBuildRequestCommand for each, with progress in the thread name. Abort, set by abort0 on a
 * volatile flag, is checked after filtering and after each deletion.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.command.buildrequest.DeleteBuildRequestCommand;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestStatusEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class CleanupRequestsStep extends Step {
    private static Logger log = Logger.getLogger(CleanupRequestsStep.class);

    private Project project = null;

  private Date safeDate;

  /**
   * Volatile so that a write made in abort0 on another thread is seen by the loops in perform.
   */
  private volatile boolean aborted;

    /**
     * CTOR
     */
    public CleanupRequestsStep(Project project, Date safeDate) {
        // The project must be non-null, because perform calls project.getId() for both queries.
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
            Set<BuildRequest> requestSet;
        
            if (log.isDebugEnabled()) {
                DateFormat formatter = DateHelper.getInstance().getLongDateTimeFormat();
                log.debug("Cleaning up unused Build Requests from before " + formatter.format(safeDate));
            }
        
            ArrayList<BuildRequest> toDeleteList = new ArrayList<BuildRequest>();
        
        // A set merges the two query results, so a request returned by both is handled once, as
        // far as BuildRequest's equality allows; its iteration order is unspecified, so deletions
        // do not follow query order.
        requestSet = new HashSet<BuildRequest>();
        requestSet.addAll(Arrays.asList(BuildRequestFactory.getInstance().
                restoreBuildLifeRequests(project.getId(), 
                        BuildRequestStatusEnum.BUILD_LIFE_NOT_NEEDED.getName(), null, null)));
        requestSet.addAll(Arrays.asList(BuildRequestFactory.getInstance().
                restoreBuildLifeRequests(project.getId(), 
                        BuildRequestStatusEnum.FAILED.getName(), null, null)));
            
            for (BuildRequest request2 : requestSet) {
            // A request that produced a build life is kept; only requests without one are removed
            // here.
            if (request2.isBuildLifePresent()) {
                log.info("skipping Build Request " + request2.getId() + ": has buildlife");
                    continue;
                }
                
                // A null status is handled like an unfinished one, so the request is kept and
                // isComplete is never called on null.
                if (request2.getStatus() == null || !request2.getStatus().isComplete()) {
                    log.info("skipping Build Request " + request2.getId() + ": has not finished processing yet");
                    continue;
                }
            
                // Without a workspace date, the age test below cannot run, so such a request is
                // kept too.
                if (request2.getWorkspaceDate() == null) {
                    log.info("skipping Build Request " + request2.getId() + ": has not finished processing yet");
                    continue;
                }
            
                // Age is measured by workspace date, not start date: safeDate 10:00 deletes a
                // request whose workspace date is 10:00 and keeps one at 10:01.
                if (safeDate.before(request2.getWorkspaceDate())) {
                    log.info("skipping Build Request " + request2.getId() + ": is too young");
                    continue;
                }
            
                toDeleteList.add(request2);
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
                for (BuildRequest request3 : toDeleteList) {
                    i++;
                    // E.g. base name "worker" with 1,250 requests reads "worker: 3 of 1,250"
                    // during the third deletion.
                    thread.setName(String.format("%s: %,d of %,d", threadName, i, toDeleteList.size()));
                    DeleteBuildRequestCommand command;
                
                    command = new DeleteBuildRequestCommand(secureValues, request3);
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
