/*
 * Works out how far back to look when collecting repository users, and records the users that a
 * version-control command reports. getStartDate starts from the actual workspace date of the
 * profile's prior most recent successful build life, then tries the prior most recent failure, and
 * falls back to yesterday. When the users service says this source config is recovering user data,
 * it instead reaches back the license's committer stale days, or 90 days. recordRepositoryUsers
 * hands a user-to-date map to the same service and logs each entry.
 */
package com.torrotix.anthill3.step.vcs;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.services.license.LicenseService;
import com.torrotix.anthill3.services.repositoryusers.RepositoryUsersService;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class GetUsersStep 
    extends AbstractVcsStep {

    private static final Logger log = Logger.getLogger(GetUsersStep.class.getName());

    
    /**
     * @return The date to start the change log history
     */
    public Date getStartDate() {
        Date result = null;
        
        JobTrace jobTrace = getExecutor().getJobTrace();
        BuildProfile profile = jobTrace.getBuildProfile();

        SourceConfig sourceConfig = profile.getSourceConfig();

        BuildLifeFactory buildLifeFactory = BuildLifeFactory.getInstance();
        BuildLife buildLife = null;
        
        try {
            // The prior successful build already saw history up to its workspace date, so starting
            // there avoids reading the same changes again.
            buildLife = buildLifeFactory.restorePriorMostRecentSuccessForProfile(null, profile);
            if (buildLife != null) {
                result = buildLife.getActualWorkspaceDate();
            }
            
            // A success that has no workspace date recorded also falls through to the latest
            // failure, not only a missing success.
            if (result == null) {
                buildLife = buildLifeFactory.restorePriorMostRecentFailureForProfile(null, profile);
                if (buildLife != null) {
                    result = buildLife.getActualWorkspaceDate();
                }
            }
        } catch (PersistenceException pe) {
            // Not a problem here: we'll just start off empty...
        }
        
        RepositoryUsersService userService = RepositoryUsersService.getInstance();
        
        // Reached when neither build life gives a date, or the lookup threw a
        // PersistenceException. For example, a run at noon on the 10th starts at noon on the 9th.
        if (result == null) {
            // Yesterday...
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -1);
            result = calendar.getTime();
        }
        
        // Recovery overrides any date found above, even a prior build's workspace date, so the
        // window can only grow to the full stale period.
        if (userService.isRecoveringUserDataForSourceConfig(sourceConfig)) {
            // run the calculation back the appropriate number of days.
            Calendar calendar = Calendar.getInstance();

            // default to 90 in case we have a problem
            int numberOfDays = 90;
            try {
                // Any exception from the license service leaves numberOfDays at 90, and the step
                // carries on.
                numberOfDays = LicenseService.getInstance().getCommitterStaleDays();
            }
            catch (Exception e) {
                log.warn("Error retrieving committer expiration days from license service, using default: " + numberOfDays);
            }
            log.warn("Licensing requires recovery of user information for this source configuration. Collecting users for the last " + numberOfDays + " days.");
            // With 90 days, a run at noon on the 10th looks back to noon 90 calendar days earlier.
            calendar.add(Calendar.DATE, -numberOfDays);
            result = calendar.getTime();
        }
        
        return result;
    }
    
    public void recordRepositoryUsers(Map user2date) {
        // A null or empty map returns before the service is looked up, so nothing is stored.
        if (user2date == null || user2date.isEmpty()) {
            // Nothing to do here!
            return;
        }
        
        RepositoryUsersService service = RepositoryUsersService.getInstance();
        
        JobTrace jobTrace = getExecutor().getJobTrace();
        SourceConfig sourceConfig = jobTrace.getBuildProfile().getSourceConfig();
        
        // The whole map goes to the service in one call, before logging, and the loop below only
        // writes each user and date at debug level.
        service.addUsers(sourceConfig, user2date);
        
        Iterator itr = user2date.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            log.debug("Found User: " + entry.getKey() + " - " + entry.getValue());
        }
    }

}
