package com.torrotix.anthill3.services.summary;

import com.torrotix.anthill3.domain.buildlife.BuildLifeDeletedEvent;
import com.torrotix.anthill3.domain.buildlife.DeletedBuildLifeInfo;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.summary.buildworkflow.BuildWorkflowSummary;
import com.torrotix.anthill3.domain.summary.buildworkflow.BuildWorkflowSummaryFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * Singleton that caches the latest build workflow summary per build profile id. The cache is
 * filled lazily from the database and kept current by workflow-end and buildlife-deleted events.
 */
public final class BuildWorkflowSummaryService {

    private static final Logger log =
                Logger.getLogger(BuildWorkflowSummaryService.class.getName());
    /**
     * Created when the class is initialized. The private constructor registers both listeners, so
     * they are active as soon as this class is first used.
     */
    private static final BuildWorkflowSummaryService instance = 
                new BuildWorkflowSummaryService();

    /**
     * non-persistent class to indicate that the requested BuildWorkflowSummary
     * was looked for and not found, to avoid looking again.
     *
     */
    private static class EmptyBuildWorkflowSummary extends BuildWorkflowSummary {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Gets the single instance of this service.
     * @return the instance.
     */
    public static BuildWorkflowSummaryService getInstance() {
        return instance;
    }

    protected static class WorkflowEndEventListener implements EventListener {

        public void handleEvent(EventObject event) {
            if (event instanceof WorkflowEndEvent) {
                WorkflowEndEvent workflowEndEvent = 
                    (WorkflowEndEvent) event;
                UnitOfWork uow = null;
                try {
                    // The listener runs outside any caller's unit of work. It opens its own as the
                    // system user, and the finally block always closes it.
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    
                    WorkflowCase wcase = workflowEndEvent.getSource();
                    
                    log.debug("Processing end event for workflow " + wcase.getName() + " (" + wcase.getId() + ")");
                    
                    // Reload the case so that its completion state is current.
                    uow.evict(wcase);
                    wcase = (WorkflowCase) Handle.valueOf(wcase).dereference();
                    
                    Workflow workflow = wcase.getWorkflow();
                    BuildProfile profile = workflow.getBuildProfile();
                    
                    // Only originating workflows have a build profile, so other workflows never
                    // get a summary.
                    if (profile == null) {
                        log.debug("Ignoring workflow end event, not an originating workflow.");
                    }
                    else if (!wcase.isComplete() || wcase.getEndDate() == null) {
                        // shouldn't really get called for a half-complete workflow
                        log.error("Received a WorkflowEndEvent for "
                            + "a workflow that is not completed. "
                            + "Workflow " + wcase.getId()
                            + " has status " + wcase.getStatus().getName()
                           + " and end date " + wcase.getEndDate());
                    }
                    else if (wcase.isPreflight()) {
                        // we want to ignore end events for preflight workflows
                        log.debug("Ignoring WorkflowEndEvent for a preflight workflow. Workflow " + wcase.getId()
                               + " has status " + wcase.getStatus().getName()
                              + " and end date " + wcase.getEndDate());
                    }
                    else {
                        log.debug("Adding summary entry for workflow " + wcase.getId()
                            + " with status " + wcase.getStatus().getName()
                           + " and end date " + wcase.getEndDate());
                        BuildWorkflowSummary summary = new BuildWorkflowSummary(wcase);
                        summary.store();
                        
                        // The commit comes before caching, so the cache only holds a stored
                        // summary. If store or commit throws, the cached entry is left unchanged.
                        uow.commit();
                        
                        // This replaces any cached entry for the profile, including the empty
                        // marker. The last completed workflow to arrive becomes the latest,
                        // whatever the order of end dates.
                        BuildWorkflowSummaryService.getInstance().cacheSummary(profile.getId(), summary);
                    }
                }
                catch (Exception e) {
                    // Failures are logged and not rethrown, so no exception leaves handleEvent.
                    log.error("Error handling WorkflowEndEvent event", e);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
                
            }
        }

        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }

        /**
         * No criteria are given, and handleEvent checks the event type itself before casting.
         */
        public Criteria[] getCriteria() {
            return null;
        }
    }

    protected static class BuildLifeDeletedEventListener implements EventListener {

        public void handleEvent(EventObject event) {
            if (event instanceof BuildLifeDeletedEvent) {
                BuildLifeDeletedEvent deletedEvent = 
                    (BuildLifeDeletedEvent) event;
                UnitOfWork uow = null;
                try {
                    uow = UnitOfWork.create(UserFactory.getSystemUser());
                    
                    DeletedBuildLifeInfo info = deletedEvent.getDeletedBuildLifeInfo();
                    Long lifeId = info.getBuildLifeId();
                    Handle profileHandle = info.getBuildProfileHandle();
                    
                    log.debug("Processing delete event for buildlife " + lifeId);
                    
                    // A deleted buildlife without a profile handle has no cache entry to drop.
                    if (profileHandle != null) {
                        // This drops the cached entry only if it belongs to this buildlife. The
                        // next lookup for the profile then queries the database again.
                        BuildWorkflowSummaryService.getInstance().removeLatestForProfile(profileHandle, lifeId);
                    }
                }
                catch (Exception e) {
                    log.error("Error handling WorkflowEndEvent event", e);
                }
                finally {
                    if (uow != null) {
                        uow.close();
                    }
                }
                
            }
        }
        public Class getEventClass() {
            return BuildLifeDeletedEvent.class;
        }
        public Criteria[] getCriteria() {
            return null;
        }
    }

    /**
     * the listener to our end time event.
     */
    private WorkflowEndEventListener listener = 
        new WorkflowEndEventListener();

    /**
     * Listener to the deletion of a buildlife, used to drop the
     * cached summary of a deleted buildlife.
     */
    private BuildLifeDeletedEventListener deleteListener = 
        new BuildLifeDeletedEventListener();
    
    /**
     * a map from a build profile Id to its corresponding workflow
     * summary.
     */
    private Map<Long, BuildWorkflowSummary> profileId2summaryMap =
        new HashMap<Long, BuildWorkflowSummary>();
    
    /**
     * Default constructor
     */
    private BuildWorkflowSummaryService () {
        // register the listeners.
        EventService eventService = EventService.getInstance();
        // The listener fields are initialized before this constructor body runs, so the listeners
        // registered here are not null.
        eventService.registerEventListener(listener);
        eventService.registerEventListener(deleteListener);
    }
    
    /**
     * Gets the latest BuildWorkflowSummary for the parameter workflow.
     * the workflow must be an originating workflow; the latest summary
     * for its build profile is returned.
     * 
     * @param workflow
     *          the workflow
     * @return the latest summary for the workflow.
     * @throws IllegalArgumentException
     *          if the workflow is not an originating workflow.
     */
    public BuildWorkflowSummary getLatestForWorkflow(Workflow workflow)
    {
        // The build profile is the cache key, so a workflow without one cannot be looked up.
        if (workflow.getBuildProfile() == null) {
            throw new IllegalArgumentException("Workflow must be an originating workflow");
        }
        else {
            return getLatestForProfile(workflow.getBuildProfile());
        }
    }
    
    /**
     * Gets the latest BuildWorkflowSummary for the parameter profile.
     * @param profile
     *            the build profile.
     * @return the latest Summary associated with the profile, null if none
     *            exists.
     */
    public BuildWorkflowSummary getLatestForProfile(BuildProfile profile) {
        BuildWorkflowSummary result = null;
        
        // The database query runs while this lock is held, so concurrent lookups for any profile
        // wait for it.
        synchronized (profileId2summaryMap) {
            // look in our map first.
            Long profileId = profile.getId();
            result = profileId2summaryMap.get(profileId);
            // Cached values are never null, because every put is a real summary or the empty
            // marker. A null here means the profile has not been looked up yet.
            if (result == null) {
                if (!profileId2summaryMap.containsKey(profileId)) {
                    
                    // if we look up the summary, we don't want to 
                    // do it again.
                    try {
                        result = 
                            BuildWorkflowSummaryFactory.getInstance()
                                .restoreLatestBuildWorkflowSummaryForProfile(profileId);
                    }
                    catch (PersistenceException e) {
                        // After a persistence error nothing is cached, so the next lookup for the
                        // profile queries the database again.
                        log.error("Error occurred querying latest build summary for profile", e);
                        return null;
                    }
                    
                    if (result != null) {
                        cacheSummary(profileId, result);
                    }
                    else {
                        // cache an empty summary to remember that
                        // nothing was found for later lookups.
                        cacheSummary(profileId, new EmptyBuildWorkflowSummary());
                    }
                }
            }
            else {
                // found it, but it's not a real summary.
                if (result instanceof EmptyBuildWorkflowSummary) {
                    result = null;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Callers may already hold the map lock. Java monitors are reentrant, so the nested
     * synchronized does not block.
     */
    private void cacheSummary(Long profileId, BuildWorkflowSummary summary) {
        // detach the summary from the current unit of work before caching it
        summary.separateFromCurrentUnitOfWork();
        
        synchronized(profileId2summaryMap) {
            profileId2summaryMap.put(profileId, summary);
        }
    }
    
    /**
     * remove the cached {@link BuildWorkflowSummary} associated with the 
     * profile handle if it belongs to the given buildlife.
     * @param profileHandle
     *            the profile handle whose summaries are removed
     * @param buildLifeId
     *            the buildlife id of the summary that is removed.
     * @return the cached summary for the profile, whether or not it was
     *         removed. Null if none was found.
     */
    protected BuildWorkflowSummary removeLatestForProfile(
            Handle profileHandle,
            Long buildLifeId)
    {
        // Throws NullPointerException for a null handle. Throws IllegalArgumentException if the
        // handle does not target a BuildProfile.
        Validate.notNull(profileHandle, "build process");
        Validate.isAssignableFrom(BuildProfile.class, profileHandle.getTargetClass());
        
        BuildWorkflowSummary result = null;
        synchronized (profileId2summaryMap) {
            Long profileId = profileHandle.getId();
            result = profileId2summaryMap.get(profileId);
            // Ids are compared by value with equals. A cached summary for a different buildlife is
            // kept.
            if (result != null && result.getBuildLifeId().equals(buildLifeId)) {
                profileId2summaryMap.remove(profileId);
            }
        }
        
        return result;
    }
}
