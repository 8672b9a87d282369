/*
 * Prepares the shared state for the collect phase and decides whether cleanup runs at all. run
 * sets aborted when the base minimum keep or base expiration is Integer.MAX_VALUE, which marks a
 * never-clean-up policy. It also sets the skipInactive and skipArchived flags from the per-status
 * settings and stores the shortest of all expirations, which collect uses as its safe date. With
 * debug logging on, it also writes out the resulting policy.
 */
package com.torrotix.anthill3.step.cleanup;

import com.torrotix.anthill3.domain.cleanup.CleanupConfig;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.runtime.scripting.helpers.DateHelper;

import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

//**************************************************************************************************
class CleanupBuildLifesStepInit implements Runnable {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static Logger log = CleanupBuildLifesStep.log;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final CleanupBuildLifesStepSharedState state;
    
    //----------------------------------------------------------------------------------------------
    CleanupBuildLifesStepInit(CleanupBuildLifesStepSharedState sharedState) {
        super();
        
        this.state = sharedState;
    }
    
    //----------------------------------------------------------------------------------------------
    public void run() {
        // Running again after an abort does nothing, matching the check the other phases make.
        if (state.aborted) {
            return;
        }
        
        boolean logDebugEnabled = log.isDebugEnabled();
        
        int baseProtectCount = this.state.cleanupConfig.getBaseMinKeep();
        int baseExpirationDays = this.state.cleanupConfig.getBaseExpiration();
        
        // Integer.MAX_VALUE is the never value for these settings; setting aborted also makes
        // collect and clean return at once.
        if (baseProtectCount == Integer.MAX_VALUE) {
            if (logDebugEnabled) {
                log.debug("Skipping Buildlife cleanup: never cleanup");
            }
            this.state.aborted = true;
            return;
        }
        
        if (baseExpirationDays == Integer.MAX_VALUE) {
            if (logDebugEnabled) {
                log.debug("Skipping Buildlife cleanup: never cleanup");
            }
            this.state.aborted = true;
            return;
        }

        Status[] statusArray = this.state.cleanupConfig.getStatusGroup().getStatusArray();
        
        // initialize flags, skipInactive and skipArchived
        this.state.skipInactive = true;
        for (Status status : statusArray) {
            CleanupConfig.StatusCleanupType cleanupType = this.state.cleanupConfig.getStatusCleanupType(status);
            if (CleanupConfig.CLEANUP_DELETE.equals(cleanupType) &&
                this.state.cleanupConfig.getStatusExpiration(status) < Integer.MAX_VALUE && 
                this.state.cleanupConfig.getStatusMinKeep(status) < Integer.MAX_VALUE) {
                
                this.state.skipInactive = false;
                break;
            }
        }

        Status archivedStatus = this.state.cleanupConfig.getStatusGroup().getArchivedStatus();
        // Archived build lives are examined only when the archived status deletes with finite
        // expiration and keep count; any never setting or other cleanup type skips them.
        this.state.skipArchived = 
            this.state.cleanupConfig.getStatusExpiration(archivedStatus) == Integer.MAX_VALUE ||
            this.state.cleanupConfig.getStatusMinKeep(archivedStatus) == Integer.MAX_VALUE ||
            !CleanupConfig.CLEANUP_DELETE.equals(this.state.cleanupConfig.getStatusCleanupType(archivedStatus));
        
        // initialize shortestExpiration
        int shortestExpiration = this.state.cleanupConfig.getBaseExpiration();
        // The minimum of the base and every status expiration. For example, base 30 days with
        // statuses at 14 days and Integer.MAX_VALUE gives 14.
        for (Status element : statusArray) {
            int exp = this.state.cleanupConfig.getStatusExpiration(element);
            if (shortestExpiration > exp) {
                shortestExpiration = exp;
            }
        }
        this.state.shortestExpiration = shortestExpiration;
        if (shortestExpiration == Integer.MAX_VALUE) {
            if (logDebugEnabled) {
                log.debug("Skipping build life cleanup. Policy set to never cleanup.");
            }
            this.state.aborted = true;
            return;
        }
        
        // The format is fetched even when debug is off, but it is only used in the logging blocks
        // below.
        DateHelper dateHelper = DateHelper.getInstance();
        DateFormat longFormat = dateHelper.getLongDateTimeFormat();
        
        if (logDebugEnabled) {
            // The logged date uses the base expiration, not the shortest expiration that collect
            // uses for its own date.
            long safeDateMillis = this.state.processStartMillis - baseExpirationDays * CleanupBuildLifesStep.MILLIS_PER_DAY;
            Date safeDate = new Date(safeDateMillis);
 
            log.debug("Skipping build lives with statuses assigned after " + longFormat.format(safeDate));
            log.debug("Skipping youngest " + baseProtectCount + " build lives");
        }
        
        if (logDebugEnabled) {
            for (Status status : statusArray) {
                int exp = this.state.cleanupConfig.getStatusExpiration(status);
                Integer minKeep = this.state.cleanupConfig.getStatusMinKeep(status);
                    
                // A status whose expiration is Integer.MAX_VALUE never expires, so no date or keep
                // count is logged for it.
                if (exp == Integer.MAX_VALUE) {
                    log.debug("Skipping build lives with Status \"" + status.getName() + "\"");
                }
                else {
                    long safeDateMillis = this.state.processStartMillis - exp * CleanupBuildLifesStep.MILLIS_PER_DAY;
                    Date safeDate = new Date(safeDateMillis);
                    log.debug("Skipping build lives with status \"" + status.getName() + 
                        "\" assigned after " + longFormat.format(safeDate));
                    log.debug("Skipping " + minKeep + " build lives most recently assigned status \"" + 
                            status.getName() + "\"");
                }
            }
        }
    }
}
