/*
 * Works out the date from which a build request's quiet period is measured. A forced request uses
 * its workspace date minus the project's quiet period. A scheduled request uses the actual
 * workspace date of the build life BuildLifeFactory returns as most recent for the profile and the
 * request's non-revision properties. Any other request uses the latest build life for the profile,
 * or, when the project's change-log quiet period config asks for a specific build life, the latest
 * one with its resolved stamps and labels. Lookup failures and missing build lives give null.
 */
package com.torrotix.anthill3.services.build;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildlife.BuildLifeFactory;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.QuietPeriodConfig;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigChangeLog;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.logging.LoggerInterface;

import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Determines the start date of a workspace based on quiet period settings.
 */
class BuildRequestStartDateLogic {

    /**
     * Every method's log parameter shadows this field, so all messages written here go to the
     * LoggerInterface passed in, not to this logger.
     */
    static final Logger log = Logger.getLogger(BuildRequestStartDateLogic.class);
    
    BuildRequestStartDateLogic() {
        super();
    }
    
    /**
     * Determines the start date for the request.
     */
    Date determineStartDate(BuildRequest request, LoggerInterface log) {
        // Forcing takes precedence: a forced request is never checked for being scheduled.
        return request.isForced() ? determineStartDateForForcedBuild(request, log)
                : determineStartDateForNonForcedBuild(request, log);
    }

    /**
     * Determines the start date for the request.
     */
    private Date determineStartDateForNonForcedBuild(BuildRequest request, LoggerInterface log) {
        // Calling equals on the constant means a null request source counts as non-scheduled
        // rather than throwing.
        return RequestSourceEnum.SCHEDULED.equals(request.getRequestSource()) 
            ? determineStartDateForScheduledRequest(request, log)
            : determineStartDateForNonScheduledRequest(request, log);
    }

    /**
     * Determines the start date for the request.
     * Side Effects: None.
     */
    private Date determineStartDateForForcedBuild(BuildRequest request, LoggerInterface log) {
        // The quiet period is subtracted from epoch milliseconds, so it is treated as
        // milliseconds: a workspace date at 1,000,000 ms with a quiet period of 60,000 gives a
        // start of 940,000 ms, one minute earlier; no build life is looked up here.
        long startDateMillis =  request.getWorkspaceDate().getTime() 
            - request.getBuildProfile().getProject().getQuietPeriod();
        
        return new Date(startDateMillis);
    }

    /**
     * Determines the start date for the request.
     */
    private Date determineStartDateForScheduledRequest(BuildRequest request, LoggerInterface log) {
        Date startDate = null;
        
        Properties searchProps = new Properties();
        String[] propertyNames = request.getPropertyNames();
        
        for (String propName : propertyNames) {
            // Names containing "revision" in any letter case, such as svnRevision or REVISION_ID,
            // are left out of the search properties.
            if (!propName.toLowerCase().contains("revision")) {
                PropertyValue propValue = request.getPropertyValue(propName);
                searchProps.setProperty(propName, propValue.getValue());
            }
        }
        
        try {
            BuildLife buildLife = BuildLifeFactory.getInstance().restoreMostRecentForProfileAndProperties(
                    request.getBuildProfile(), searchProps);
            
            if (buildLife != null) {
                startDate = buildLife.getActualWorkspaceDate();
            }
        }
        catch (Exception e) {
            log.logMessage("Error looking up latest build life with properties for start date: " + e.toString());
        }
        
        // Null when no build life is found or the lookup fails; unlike the other lookups, nothing
        // is logged when no build life is found.
        return startDate;
    }

    /**
     * Determines the start date for the request.
     */
    private Date determineStartDateForNonScheduledRequest(BuildRequest request, LoggerInterface log) {
        return isQuietPeriodLookingForASpecificBuildLife(request.getProject().getQuietPeriodConfig())
                ? determineStartDateFromLatestBuildLifeWithStampsOrLabels(request, log)
                : determineStartDateFromLatestBuildLife(request.getBuildProfile(), log);
    }

    /**
     * Only a QuietPeriodConfigChangeLog can ask for a specific build life; any other config, or
     * null, gives false because instanceof is false for null.
     */
    private boolean isQuietPeriodLookingForASpecificBuildLife(QuietPeriodConfig quietPeriodConfig) {
        boolean specificBuildLifeRequired = false;
        if (quietPeriodConfig instanceof QuietPeriodConfigChangeLog) {
            QuietPeriodConfigChangeLog changeLogQuietPeriod = (QuietPeriodConfigChangeLog) quietPeriodConfig;
            specificBuildLifeRequired = changeLogQuietPeriod.isQuietPeriodLookingForASpecificBuildLife();
        }
        return specificBuildLifeRequired;
    }

    private Date determineStartDateFromLatestBuildLife(BuildProfile buildProfile, LoggerInterface log) {
        Date startDate = null;
        
        try {
            BuildLife buildLife = BuildLifeFactory.getInstance().restoreMostRecentForProfile(buildProfile);
            
            if (buildLife != null) {
                startDate = buildLife.getActualWorkspaceDate();
                log.logMessage("Setting quiet period start date to " + startDate + " from the latest build life.");
            }
            else {
                log.logMessage("No quiet period start date because there is no latest build life.");
            }
        }
        catch (Exception e) {
            log.logMessage("Error looking up latest build life for start date: " + e.toString());
        }
        return startDate;
    }

    private Date determineStartDateFromLatestBuildLifeWithStampsOrLabels(BuildRequest request, LoggerInterface log) {
        Date startDate = null;
        
        try {
            BuildProfile buildProfile = request.getBuildProfile();
            // The cast holds because this method is reached only after the same config was found
            // to be a QuietPeriodConfigChangeLog.
            QuietPeriodConfigChangeLog quietPeriodConfig = (QuietPeriodConfigChangeLog) request.getProject().getQuietPeriodConfig();
            String[] stamps = quietPeriodConfig.getResolvedStampValues();
            String[] labels = quietPeriodConfig.getResolvedLabelValues();
            // The status argument is passed as null; only the stamps and labels are given as
            // criteria.
            BuildLife buildLife = BuildLifeFactory.getInstance().restoreMostRecentForStatusStampsAndLabels(buildProfile, null, stamps, labels, log);
            
            if (buildLife != null) {
                startDate = buildLife.getActualWorkspaceDate();
                log.logMessage("Setting quiet period start date to " + startDate + " from the latest build life with criteria.");
            }
            else {
                log.logMessage("No quiet period start date because there is no latest build life.");
            }
        }
        catch (Exception e) {
            // Any failure, including a failed cast or lookup, is only logged, and the method
            // returns null.
            log.logMessage("Error looking up latest build life by criteria for start date: " + e.toString());
        }
        return startDate;
    }
}
