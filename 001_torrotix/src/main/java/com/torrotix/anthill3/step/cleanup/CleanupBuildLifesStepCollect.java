/*
 * Selects which build lives of the state's profile to archive, inactivate or delete, appending
 * them to the three shared lists that the clean phase later consumes. run restores every build
 * life of the profile and drops those filtered by the init phase's skip flags, those started after
 * the shortest-expiration safe date, those protected by base or per-status minimum-keep counts,
 * those with unfinished workflow cases and those with active parents. The remaining ones get a
 * cleanup type from base and per-status expirations, and deletion is further refused when any
 * parent exists. Persistence errors surface as RuntimeException, which the step converts to
 * CommandException.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatus;
import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusGroup;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowCaseFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

//**************************************************************************************************
class CleanupBuildLifesStepCollect implements Runnable {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static Logger log = CleanupBuildLifesStep.log;
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The leading long literal keeps the product in long
     * arithmetic.
     */
    private static final long MILLIS_PER_DAY = 1000L * 60 * 60 * 24;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final CleanupBuildLifesStepSharedState state;
    
    //----------------------------------------------------------------------------------------------
    CleanupBuildLifesStepCollect(CleanupBuildLifesStepSharedState sharedState) {
        super();
        
        this.state = sharedState;
    }
    
    //----------------------------------------------------------------------------------------------
    public void run() {
        if (this.state.aborted) {
            return;
        }
        
        BuildLife[] buildLifeArray;
        try {
            boolean logDebugEnabled = log.isDebugEnabled();
            
            Set <BuildLife> baseKeepSet = null;
            Map <Status, Set <BuildLife> > status2MinKeepSet = null;
            
            // Nothing started after this date can have expired under any rule. For example, with a
            // shortest expiration of 14 days, any build life started within 14 days of the process
            // start is skipped before more expensive checks run.
            long safeDateMillis = this.state.processStartMillis - state.shortestExpiration * MILLIS_PER_DAY;
            Date safeDate = new Date(safeDateMillis);

            BuildLifeFactory blFactory = BuildLifeFactory.getInstance();
            // All build lives of the profile are loaded as one array, and each is checked
            // independently below.
            buildLifeArray = blFactory.restoreAllForProfile(this.state.profile);
            
            BuildLife currentBL;
            
            //-- check every build life of this profile ---------------------------------------------
            for (int i = 0; i < buildLifeArray.length; i++) {
                currentBL = buildLifeArray[i];

                // Init sets skipInactive unless some status deletes with a finite expiration and
                // keep count, since otherwise an inactive build life could not be acted on.
                if (state.skipInactive && currentBL.isInactive()) {
                    continue;
                }
                if (state.skipArchived && currentBL.isArchived()) {
                    continue;
                }
                
                // Build lives whose start date equals the safe date are not skipped here, because
                // before is strict.
                if (safeDate.before(currentBL.getStartDate())) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It is newer than the minimum expiration date.");
                    }
                    continue;
                }
                
                // The keep sets are loaded lazily, so no keep queries run when every build life is
                // newer than the safe date.
                if (baseKeepSet == null) {
                    // the getBaseMinKeep most recent build lives of the profile
                    baseKeepSet = getBaseKeepBuildLifeSet();
                }
                
                if (status2MinKeepSet == null) {
                    status2MinKeepSet = getStatusBuildLifeKeepSetMap();
                }
                
                // Keep counts take priority over age: a protected build life is never considered
                // for any cleanup action.
                boolean save = isProtectedByKeepCounts(currentBL, baseKeepSet, status2MinKeepSet);
                if (save) {
                    continue;
                }
                
                // check if the build life has any workflow cases that are running,
                // if so, then skip it
                if (checkBuildLifeForRunningWorkflow (currentBL)) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It has a workflow that is running.");
                    }
                    continue;
                }
                
                // check if build life is in use by other active build lives,
                // if so, then skip it
                if (blFactory.hasActiveParentsForBuildLife(currentBL)) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(currentBL, "It is in use by one or more active build lives.");
                    }
                    continue;
                }
                
                //--- here are (most likely) candidate build lives
                // check time based policy
                CleanupConfig.StatusCleanupType cleanupType = computeTimeBasedCleanupType(currentBL);
                if (cleanupType == null) {
                    continue;
                }
                
                //--- perform the selected cleanup action --------------------------------------------
                if (CleanupConfig.CLEANUP_ARCHIVE.equals(cleanupType)) {
                    // don't archive archived
                    if (!currentBL.isArchived() && currentBL.isActive()) {
                       // Archive is only queued for active, unarchived build lives; inactive or
                       // already archived ones are left alone.
                       this.state.toArchiveList.add(currentBL);
                    }
                } 
                else if (CleanupConfig.CLEANUP_DELETE.equals(cleanupType)) {                    
                    // Deletion additionally requires that no parent exists at all, inactive ones
                    // included, because active parents were already excluded above.
                    if (blFactory.restoreAllParentsForBuildLife(currentBL).length > 0) {
                        if (logDebugEnabled) {
                            logBuildLifeSkip(currentBL, "It is in use by one or more inactive build lives.");
                        }
                        continue;
                    }
                    this.state.toDeleteList.add(currentBL);
                } 
                else if (CleanupConfig.CLEANUP_INACTIVATE.equals(cleanupType)) {
                    // Inactivation is only queued for build lives that are still active.
                    if (currentBL.isActive()) {
                        this.state.toInactivateList.add(currentBL);
                    }
                } 
            }
        }
        catch (PersistenceException e) {
            // The wrapped exception reaches the step's perform, which turns it into a
            // CommandException; lists filled so far are not processed by clean.
            throw new RuntimeException(e);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private boolean isProtectedByKeepCounts(
            BuildLife buildLife, 
            Set <BuildLife> baseKeepSet, 
            Map <Status, Set <BuildLife> > status2MinKeepSet) throws PersistenceException {
        // Returns true when the build life is among the base most-recent keepers, or when any of
        // its statuses either has it among that status's keepers or is not a key of the map. A
        // status outside the configured status group therefore always protects the build life.
        boolean logDebugEnabled = log.isDebugEnabled();
        
        // is in Base Min Keep set
        if (baseKeepSet.contains(buildLife)) {
            if (logDebugEnabled) {
                logBuildLifeSkip(buildLife, "It is within the base minimum count.");
            }
            return true;
        }
        
        BuildLifeStatus[] blStatusArray = buildLife.getStatusArray();
        
        // reverse the array so we can find the latest assigned 
        // status of this build life first, and test for all 
        // other statuses
        Collections.reverse(Arrays.asList(blStatusArray));
        // The reverse is applied in place through the list view, so the loop below visits statuses
        // from the most recently assigned to the oldest.
        BuildLifeStatus buildLifeStatus;
        
        // test all build life statuses against the life-cycle model of the build profile
        for (int i = 0; i < blStatusArray.length; i++) {
            buildLifeStatus = blStatusArray[i];
            
            Status status = buildLifeStatus.getStatus();
            
            // is in Status Min Keep set
            Set <BuildLife> keepSet = status2MinKeepSet.get(status);
            // The first status that keeps the build life ends the search; the order only affects
            // which reason is logged.
            if (keepSet != null && keepSet.contains(buildLife)) {
                if (logDebugEnabled) {
                    logBuildLifeSkip(buildLife, "It is within the minimum latest assigned count for status '%s'.", status.getName());
                }
                return true;
            }
            
            // build life status doesn't belong to the life cycle model, 
            // build life status was not yet configured in cleanup configuration
            StatusGroup sgroup = status.getStatusGroup();
            // A status that has no entry in the map has no keep or expiration rules here, so the
            // build life is left untouched.
            if (!status2MinKeepSet.keySet().contains(status)) {
                if (logDebugEnabled) {
                    // This check only chooses the debug message: unknown status in the configured
                    // group versus a status from another life-cycle model.
                    if (this.state.cleanupConfig.getStatusGroup().equals(sgroup)) {
                        logBuildLifeSkip(buildLife, "It has a unknown status '%s'", status.getName());
                    } else {
                        logBuildLifeSkip(buildLife, "It has a status '%s' from a " +
                                "different life-cycle model '%s'", status.getName(), status.getStatusGroup().getLifeCycleModel().getName());
                    }
                }
                return true;
            }
        }
        
        // Reached only when every status is known and none of the keep sets contains the build
        // life.
        return false;
    }
    
    //----------------------------------------------------------------------------------------------
    private CleanupConfig.StatusCleanupType computeTimeBasedCleanupType(BuildLife buildLife) {
        
        // Returns the base cleanup type lowered by each status's cleanup type, or null when the
        // base expiration or any status expiration has not yet passed.
        boolean logDebugEnabled = log.isDebugEnabled();
        
        // it's a candidate for cleanup, as long as none of the statuses is younger than CleanupConfig
        boolean shouldCleanup = true;
        
        CleanupConfig.StatusCleanupType cleanupType = null;
        
        // check base expiration value
        long startMillis = buildLife.getStartDate().getTime();
        // Age is measured from the build life's start date. For example, with a base expiration of
        // 10 days, a build life started 12 days ago has an age of 12 days, which is not below 10
        // days, so the base cleanup type is taken.
        long baseAgeMillis = this.state.processStartMillis - startMillis;
        int baseMaxAge = this.state.cleanupConfig.getBaseExpiration();
        if (baseAgeMillis < MILLIS_PER_DAY * baseMaxAge) {
            if (logDebugEnabled) {
                logBuildLifeSkip(buildLife, "It is kept by Base Expiration. The build life is %s old.",
                        timeAgoString(baseAgeMillis));
            }
                        
            shouldCleanup = false;
        } 
        else {
            cleanupType = this.state.cleanupConfig.getBaseCleanupType();
        }
        
        if (shouldCleanup) {
            // Each status has its own expiration counted from the date that status was assigned,
            // not from the build start.
            BuildLifeStatus[] blStatusArray = buildLife.getStatusArray();
            
            // reverse the array so we can find the latest assigned 
            // status of this build life first, and test for all 
            // other statuses
            Collections.reverse(Arrays.asList(blStatusArray));
            BuildLifeStatus buildLifeStatus;
            
            // iterate over the status history
            for (int i = 0; i < blStatusArray.length; i++) {
                buildLifeStatus = blStatusArray[i];
                
                Status status = buildLifeStatus.getStatus();
                Date statusAssigned = buildLifeStatus.getDateAssigned();
                // For example, a status assigned 3 days before the process start with a 7-day
                // expiration has 3 days < 7 days, so the whole build life is kept.
                long statusAgeMillis = this.state.processStartMillis - statusAssigned.getTime();
                
                int statusExpDays = this.state.cleanupConfig.getStatusExpiration(status);
                // A status expiration of Integer.MAX_VALUE days gives about 1.86e17 ms, well
                // inside the long range, so such a status keeps the build life indefinitely.
                long statusExpMillis = MILLIS_PER_DAY * statusExpDays;
                
                if (statusAgeMillis < statusExpMillis) {
                    if (logDebugEnabled) {
                        logBuildLifeSkip(buildLife, "It is kept by Status %s. The status was assigned %s ago.",
                                status.getName(), timeAgoString(statusAgeMillis));
                    }
                    
                    shouldCleanup = false;
                    break;
                }
                
                CleanupConfig.StatusCleanupType statusCleanupType = 
                    this.state.cleanupConfig.getStatusCleanupType(status);
                
                // Across all statuses the lowest cleanup type wins, so one status with a milder
                // action downgrades the action taken on the whole build life.
                if (statusCleanupType.isLessThan(cleanupType)) {
                    cleanupType = statusCleanupType;
                }
            }
        }

        // Both exits from the protection checks leave shouldCleanup false, so null is returned
        // whenever any expiration still applies.
        if (shouldCleanup) {
            return cleanupType;
        }
        else {
            return null;
        }
    }
    
    //----------------------------------------------------------------------------------------------
    private Set <BuildLife> getBaseKeepBuildLifeSet() throws PersistenceException {
        // Passes a null status with the base minimum keep count; the resulting array becomes a set
        // for membership tests in isProtectedByKeepCounts.
        BuildLife[] keepers = BuildLifeFactory.getInstance().restoreAllRecentForProfileAndStatus(
                this.state.profile, null, this.state.cleanupConfig.getBaseMinKeep());
        
        return new HashSet <BuildLife> (Arrays.asList(keepers));
    }
    
    //----------------------------------------------------------------------------------------------
    private Map <Status, Set <BuildLife> > getStatusBuildLifeKeepSetMap() throws PersistenceException {
        // Holds one entry per status of the configured status group; statuses from elsewhere are
        // absent, which isProtectedByKeepCounts treats as protected.
        Map <Status, Set <BuildLife> > status2MinKeepSet = new HashMap <Status, Set <BuildLife> > ();
        
        BuildLifeFactory blFact = BuildLifeFactory.getInstance();
        
        for (Status status : this.state.cleanupConfig.getStatusGroup().getStatusArray()) {
            int minKeep = this.state.cleanupConfig.getStatusMinKeep(status);
            
            // Keepers per status are ordered by the date that status was assigned, limited to that
            // status's minimum keep count.
            BuildLife[] keepers = blFact.restoreAllRecentForProfileAndStatusByDateAssigned(
                    this.state.profile, status, minKeep);
            
            status2MinKeepSet.put(status, new HashSet <BuildLife> (Arrays.asList(keepers)));
        }    
        
        return status2MinKeepSet;
    }
     
    //----------------------------------------------------------------------------------------------
    private boolean checkBuildLifeForRunningWorkflow(BuildLife buildLife) throws PersistenceException {
        boolean hasRunningWorkflow = false;
        
        WorkflowCase[] workflows = WorkflowCaseFactory.getInstance().restoreArrayForBuildLife(buildLife);
        for (WorkflowCase workflow : workflows) {
            // A workflow case without a status counts as running, as does one whose status is not
            // done.
            if (workflow.getStatus() == null || (! workflow.getStatus().isDone())) {
                hasRunningWorkflow = true;
                break;
            }
        }

        return hasRunningWorkflow;
    }
    
    //----------------------------------------------------------------------------------------------
    private void logBuildLifeSkip(BuildLife buildLife, String reasonFormat, Object... params) {
        // reasonFormat is passed to String.format, so any literal percent sign in a reason must be
        // written as %%.
        log.debug("Skipping build life " + buildLife.getId() + ". " + String.format(reasonFormat, params));
    }
    
    //----------------------------------------------------------------------------------------------
    private String timeAgoString(long millis) {
        // Long division already truncates, so the floor calls only convert back. For example,
        // 90,000,000 ms gives 25 hours, then 1 day and 1 hour, printed as "1 days 1 hours".
        long ageTotalHours = (long) Math.floor(millis / CleanupBuildLifesStep.MILLIS_PER_HOUR);
        long currentAgeDays = (long) Math.floor(ageTotalHours / 24);
        long currentAgeHours = ageTotalHours % 24;

        return currentAgeDays + " days " + currentAgeHours + " hours";
    }
}
