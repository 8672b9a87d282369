/*
 * Holds back repository-triggered build requests until a quiet period has passed since the latest
 * repository event for their group. Requests are grouped by a key from hashRequest. mergeRequest
 * records each request's workspace time under that key, and updateWorkspaceDate keeps reading the
 * newest recorded time and sleeping until that time plus the project's quiet period has passed, so
 * merges that arrive during a sleep extend the wait. Every exit from the wait clears the group's
 * recorded times, so the next request of that group starts fresh. The shared map is only touched
 * while holding the instance's monitor.
 */
package com.torrotix.anthill3.services.quietperiod;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.workflow.Workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RepositoryTriggerQuietPeriodService
extends QuietPeriodService {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final Logger log = Logger.getLogger(RepositoryTriggerQuietPeriodService.class);
    
    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance.
     */
    private static RepositoryTriggerQuietPeriodService instance = 
            new RepositoryTriggerQuietPeriodService();
    
    public static RepositoryTriggerQuietPeriodService getInstance() {
        return instance;
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final HashMap<Long, List<Long>> hash2Date = new HashMap<Long, List<Long>>();

    private final HashSet<Long> isBuildingHashes = new HashSet<Long>();

    private boolean isShutdown = false;
    
    private RepositoryTriggerQuietPeriodService() {
        
    }
    
    
    @Override
    public QuietPeriodUpdateResult updateWorkspaceDate(BuildRequest buildRequest) {
        
        // this is the result we will return
        QuietPeriodUpdateResult result = new QuietPeriodUpdateResult();
        
        result.setQuietPeriodDate(buildRequest.getQuietPeriodDate());
            
        Project project = buildRequest.getProject();
        Workflow workflow = buildRequest.getWorkflow();
        // Added to millisecond timestamps below, so the quiet period is treated as milliseconds.
        long quietPeriod = project.getQuietPeriod();
                
        try {
            // Determine when the last repo event occurred for this project
            long latestRevisionTime = getLastRepositoryEventTime(buildRequest);

            // Calculate the complete time (repo event + quiet time) for the project
            long requiredWaitTime = latestRevisionTime + quietPeriod;
            
            // Loop while quiet period is still running
            while (requiredWaitTime > System.currentTimeMillis()) {
                // Calculate sleep time
                long sleepTime = requiredWaitTime - System.currentTimeMillis() + 100;

                // sleepTime runs 100 ms past the deadline so the loop condition normally fails on
                // waking; the guard skips a negative sleep if the clock passed the deadline
                // meanwhile. Example: event at 1,000,000, quiet period 60,000 and now 1,030,000
                // give a deadline of 1,060,000 and a sleep of 30,100 ms.
                if (sleepTime > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug(project.getName() + " - " + workflow.getName() + 
                                " sleeping " + sleepTime + " ms.");
                    }
                    
                    Thread.sleep(sleepTime);
                }

                // Get last repo event and complete time again
                latestRevisionTime = getLastRepositoryEventTime(buildRequest);
                
                // Recomputed because mergeRequest may have recorded a later event during the
                // sleep; a merge at 1,050,000 moves the deadline to 1,110,000 and the loop sleeps
                // again.
                requiredWaitTime = latestRevisionTime + quietPeriod;
            }
            
            // Zero comes from a manual request whose group has no positive recorded time; its
            // deadline is then just the quiet period, long past, so the loop never ran.
            if (latestRevisionTime == 0) {
                // no repository event known, so use the current time
                result.setQuietPeriodDate(new Date());
            }
            else {
                result.setQuietPeriodDate(new Date(latestRevisionTime));
            }
        }
        catch (InterruptedException ie) {
            // The interrupt is swallowed; callers see it only as a null quiet-period date.
            result.setQuietPeriodDate(null);
            // interrupted: return a null quiet period date
            return result;
        }
        finally {
            // Runs on success, interruption and any other exception alike, so the times recorded
            // so far for this group are cleared on every exit.
            resetIsBuildingFlag(buildRequest);
        }
            
        return result;
    }
    
    /**
     * Add the workspace date of the request to the dates of its request group.
     */
    public synchronized void mergeRequest(BuildRequest request) {
    
        // this is the hash for this request group
        Long requestHash = hashRequest(request);
        
        // The group's list is created on its first merge; duplicate times are kept, and
        // getLastRepositoryEventTime reads only their maximum.
        List<Long> timeList = hash2Date.get(requestHash);
        
        if (timeList == null) {
            timeList = new ArrayList<Long>();
            hash2Date.put(requestHash, timeList);
        }
        
        Date workspaceDate = request.getWorkspaceDate();
        // The request must carry a workspace date, since getTime is called on it without a null
        // check.
        timeList.add(workspaceDate.getTime());
        
        if (log.isDebugEnabled()) {
            log.debug("Merging repository request of " + request.getProject().getName() + 
                    " - " + request.getWorkflow().getName() + 
                    ", adding workspace date: " +  workspaceDate);
        }
    }
    
    @Override
    public void abort(BuildRequest request) {
        // do nothing
    }
    
    /**
     * Sums five times the workflow's hash (from the build profile when one is set), the server
     * group's hash and seven times each property name's hash. Because it is a sum, the order of
     * property names does not matter, and property values are not part of the key.
     */
    private Long hashRequest(BuildRequest request) {
        long hashCode = 0;
        
        if (request.getBuildProfile() == null) {
            hashCode += 5 * request.getWorkflow().hashCode();
        }
        else {
            hashCode += 5 * request.getBuildProfile().getWorkflow().hashCode();
        }
        
        hashCode += request.getServerGroup().hashCode();
        
        String[] propertyNames = request.getPropertyNames();
        
        for (int i = 0; i < propertyNames.length; ++i) {
            String name = propertyNames[i];
            
            hashCode += 7 * name.hashCode();
        }
        
        return hashCode;
    }
    
    /**
     * Returns the newest recorded time for the request's group. With nothing recorded, a
     * non-manual request falls back to its own workspace date, or to the current time if it has
     * none, and so waits a full quiet period from then; a manual request gets 0.
     */
    private synchronized long getLastRepositoryEventTime(BuildRequest request) {
        long lastEventTime = 0;

        List<Long> timeList = hash2Date.get(hashRequest(request));
        if (timeList != null) {
            for (Long time : timeList) {
                if (time > lastEventTime) {
                    lastEventTime = time;
                }
            }
        }

        if (lastEventTime == 0 && request.getRequestSource() != RequestSourceEnum.MANUAL) {
            lastEventTime = request.getWorkspaceDate() == null ? 
                System.currentTimeMillis() : request.getWorkspaceDate().getTime();
        }
        
        return lastEventTime;
    }
    
    /**
     * The key is recomputed from the request, so it must hash as it did when merged; the set's
     * monitor is taken inside the instance monitor.
     */
    public synchronized void resetIsBuildingFlag(BuildRequest request) {
        synchronized (isBuildingHashes) {
            Long hash = hashRequest(request);
            
            isBuildingHashes.remove(hash);
            hash2Date.remove(hash);
        }
    }

    
    public synchronized boolean isShutdown() {
        return isShutdown;
    }
    
    public synchronized void shutdown() {
        
        if (isShutdown()) {
            throw new IllegalStateException("RepoTriggerEvent Service is not running");
        }
        
        isShutdown = true;
    }
    
    /**
     * Throws unless shutdown() was called, otherwise logs at debug level how many dates each
     * remaining group still holds and returns without blocking.
     */
    public void waitForShutdown() {
        
        synchronized (this) {
            if (isShutdown == false) {
                throw new IllegalStateException(
                        "RepositoryTriggerQuietPeriodService not shutdown");
            }
            
            if (hash2Date.isEmpty() == false) {
                
                if (log.isDebugEnabled()) {
                    for (Map.Entry<Long, List<Long>> entry : hash2Date.entrySet()) {
                        Long hash = entry.getKey();
                        List<Long> dateList = entry.getValue();
                        
                        log.debug("Repository Trigger for requests with hash: " + hash + " has: " +
                                dateList.size() + " dates");
                    }
                    
                    log.trace("Hashes building: " + isBuildingHashes.size());
                }
            }
        }
    }
}
