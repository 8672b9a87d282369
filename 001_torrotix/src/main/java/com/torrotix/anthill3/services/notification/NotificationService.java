/*
 * Turns notification events into notification jobs. One instance is created eagerly and holds a
 * list of event listeners, filled with a single NotificationEventListener in the constructor.
 * start registers those listeners with EventService and shutdown removes them, and a started flag
 * makes repeated calls do nothing. When an event arrives, handleNotificationEvent opens a unit of
 * work as the system user and checks through shouldRun whether any who/when entry of the event's
 * scheme accepts it. If one does, createJobRequestForEvent picks a job delegate by event type,
 * wraps it in a NonAgentVanillaJobRequest named after the profile, workflow, project or source,
 * and JobService runs it.
 */
package com.torrotix.anthill3.services.notification;

import com.torrotix.anthill3.domain.buildlife.BuildLifeDeletedEvent;
import com.torrotix.anthill3.domain.buildlife.BuildLifeStatusAppliedEvent;
import com.torrotix.anthill3.domain.buildrequest.BuildRequestEvent;
import com.torrotix.anthill3.domain.jobtrace.vanilla.NonAgentVanillaJobRequest;
import com.torrotix.anthill3.domain.notification.NotificationAgentStatusChangeEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationBuildLifeDeletedEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationBuildLifeStatusAppliedEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.anthill3.domain.notification.NotificationBuildRequestEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationEvent;
import com.torrotix.anthill3.domain.notification.NotificationEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationProjectEvent;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.notification.NotificationSchemeWhoWhen;
import com.torrotix.anthill3.domain.notification.NotificationTaskEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationWorkflowEndEventJobDelegate;
import com.torrotix.anthill3.domain.notification.NotificationWorkflowEvent;
import com.torrotix.anthill3.domain.persistent.Named;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.task.TaskEvent;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.agent.events.AgentStatusChangeEvent;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.exception.ExceptionService;
import com.torrotix.anthill3.services.jobs.JobDelegate;
import com.torrotix.anthill3.services.jobs.JobRequest;
import com.torrotix.anthill3.services.jobs.JobService;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Service for processing notifications.
 */
public class NotificationService {
    
    private static final Logger log = Logger.getLogger(NotificationService.class.getName());
    
    //**********************************************************************************************
    // Class Data
    //**********************************************************************************************        
    private static final NotificationService instance = new NotificationService();
    
    //**********************************************************************************************
    // Class Methods
    //**********************************************************************************************     
    public static synchronized NotificationService getInstance() {
        // The instance is built when the class loads, so every caller gets the same object with
        // the listener already in its list.
        return instance;
    }
    
    //**********************************************************************************************
    // Instance Data
    //**********************************************************************************************
    private final List<EventListener> listeners = new ArrayList<EventListener>();    
    
    /**
     * Read and written only inside the synchronized start and shutdown, so those two calls never
     * interleave on this flag.
     */
    private boolean started;

    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************
    
    /**
     * Constructor
     */
    private NotificationService() {
        // Adding the listener in the constructor means start always has at least the notification
        // listener to register.
        super();
        
        // Always listen for notification events
        listeners.add(new NotificationEventListener(this));
    }
    
    //**********************************************************************************************
    // API
    //**********************************************************************************************
    
    /**
     * Start the service 
     */
    public synchronized void start() {
        // This guard makes start idempotent: a second call while started registers nothing, so the
        // event service never holds the same listener twice from here.
        if (!started) {
            for (EventListener listener : listeners) {
                EventService.getInstance().registerEventListener(listener);
            }
            
            // The flag is set only after the loop finishes registering every listener in the list.
            started = true;
        }
    }
    
    /**
     * Shutdown the service
     */
    public synchronized void shutdown() {
        // Removes the same listener objects that start registered, so start may be called again
        // later to register them afresh.
        if (started) {
            for (EventListener listener : listeners) {
                EventService.getInstance().removeEventListener(listener);
            }
            
            started = false;
        }
    }
    
    /**
     * Is this notification scheme interested in the specified event?
     * @param scheme   the notification scheme
     * @param event    the event
     * @return true if the scheme is interested in the event 
     */
    protected boolean shouldRun(NotificationScheme scheme, EventObject event) {
        // Starts as not interested; the loop condition ends the scan as soon as one entry accepts.
        // For entries [rejects, accepts, accepts], only the first two selectors are asked.
        boolean shouldRun = false;
        
        try {
            NotificationSchemeWhoWhen[] when = scheme.getWhoWhenArray();
            
            for (int i = 0; i < when.length && !shouldRun; i++) {
                if (when[i].getWhenSelector().accept(event)) {
                    shouldRun = true;
                }
            }
        }
        catch (Exception e) {
            // Any exception while reading or testing the entries, such as a NullPointerException
            // from a null array or selector, is logged at debug level and counted as interest, so
            // the notification still runs.
            log.debug(e, e);
            shouldRun = true;
        }
        
        return shouldRun;
    }
    
    /**
     * Process a notification event.
     * @param notificationEvent   the notification event
     */
    protected void handleNotificationEvent(NotificationEvent notificationEvent) {
        // The cast runs before the try block, so a NotificationEvent that is not an EventObject
        // throws ClassCastException straight to the caller instead of reaching ExceptionService.
        EventObject event = (EventObject) notificationEvent;

        UnitOfWork uow = null;
        log.debug("Received notification event");
        
        try {
            // The unit of work is opened as the system user and stays open through the scheme
            // lookup and the job start. It is closed in the finally block.
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            NotificationScheme scheme = notificationEvent.getNotificationScheme();
            
            // Events with no scheme produce no job and no log message.
            if (scheme != null) {
                if (shouldRun(scheme, event)) {
                    JobRequest jobrequest = createJobRequestForEvent(notificationEvent);
                    
                    // Only the job request is built here; running it is left to JobService.
                    JobService.getInstance().run(jobrequest);
                }
                else if (log.isDebugEnabled()) {
                    log.debug("Scheme '" + scheme.getName() 
                            + "' is not interested in event " + notificationEvent.getSource());
                }
            }
        }
        catch (Exception e) {
            // Failures from opening the unit of work, building the request or starting the job go
            // to ExceptionService and are not rethrown to the caller.
            ExceptionService.getInstance().handleSystemException(e);
        }
        finally {
            if (uow != null) {
                // The null check covers UnitOfWork.create itself throwing, in which case there is
                // nothing to close.
                uow.close();
            }
        }
    }

    /**
     * These package-private entry points, like the ones below, pass the event straight to
     * handleNotificationEvent. They compile only because each event type is a NotificationEvent.
     */
    void handleAgentStatusChangeEvent(AgentStatusChangeEvent event) {
        handleNotificationEvent(event);
    }

    void handleBuildLifeStatusAppliedEvent(BuildLifeStatusAppliedEvent event) {
        handleNotificationEvent(event);
    }

    void handleBuildRequestEvent(BuildRequestEvent event) {
        handleNotificationEvent(event);
    }

    void handleTaskEvent(TaskEvent event) {
        handleNotificationEvent(event);
    }

    void handleWorkflowEndEvent(WorkflowEndEvent event) {
        handleNotificationEvent(event);
    }

    /**
     * Builds the notification job request for the event.
     * @param event the notification event
     * @return the job request
     */
    @SuppressWarnings("unchecked")
    private JobRequest createJobRequestForEvent(NotificationEvent event) {
        // Reads the scheme again from the event; it is the same scheme handleNotificationEvent
        // already checked for null.
        NotificationScheme scheme = event.getNotificationScheme();

        JobDelegate delegate;
        
        // The first instanceof that matches wins. An event that is of several of these types gets
        // the delegate of the earliest branch, and BuildLifeDeletedEvent is tested first.
        if (event instanceof BuildLifeDeletedEvent) {
            BuildLifeDeletedEvent delEvent = (BuildLifeDeletedEvent) event;
            delegate = new NotificationBuildLifeDeletedEventJobDelegate(scheme, delEvent);
        } else if (event instanceof AgentStatusChangeEvent) {
            delegate = new NotificationAgentStatusChangeEventJobDelegate(scheme, 
                    (AgentStatusChangeEvent) event);
        }
        else if (event instanceof BuildLifeStatusAppliedEvent) {
            BuildLifeStatusAppliedEvent statEvent = (BuildLifeStatusAppliedEvent) event;
            delegate = new NotificationBuildLifeStatusAppliedEventJobDelegate(
                    scheme, statEvent);
        }
        else if (event instanceof BuildRequestEvent) {
            BuildRequestEvent requestEvent = (BuildRequestEvent) event;
            delegate = new NotificationBuildRequestEventJobDelegate(scheme, requestEvent);
        }
        else if (event instanceof TaskEvent) {
            TaskEvent taskEvent = (TaskEvent) event;
            delegate = new NotificationTaskEventJobDelegate(scheme, taskEvent);
        }
        else if (event instanceof WorkflowEndEvent) {
            WorkflowEndEvent endEvent = (WorkflowEndEvent) event;
            delegate = new NotificationWorkflowEndEventJobDelegate(scheme, endEvent);
        }
        else {
            // The fallback for any other event type is the generic notification delegate.
            delegate = new NotificationEventJobDelegate(scheme, event);
        }
        
        JobRequest jobrequest;
        // This second chain picks the job's name and owning object independently of the delegate
        // chain above. It tests build profile, then workflow, then project, then falls back to the
        // event source.
        if (event instanceof NotificationBuildProfileEvent) {
            BuildProfile buildProfile = ((NotificationBuildProfileEvent) event).getBuildProfile();

            // For a profile named "nightly" the job is called "Notification for nightly" and is
            // attached to that profile.
            jobrequest = new NonAgentVanillaJobRequest("Notification for " + buildProfile.getName(),
                    buildProfile, null, scheme, delegate);
        }
        else if (event instanceof NotificationWorkflowEvent) {
            Workflow workflow = ((NotificationWorkflowEvent) event).getWorkflow();
            Project project = workflow.getProject();
            // For project "Core" and workflow "Build", String.format gives "Notification for Core
            // - Build". The job is attached to the project, not the workflow.
            String nameFmt = "Notification for %s - %s";
            jobrequest = new NonAgentVanillaJobRequest(
                    String.format(nameFmt, project.getName(), workflow.getName()), 
                    project, null, scheme, delegate);
        }
        else if (event instanceof NotificationProjectEvent) {
            Project project = ((NotificationProjectEvent) event).getProject();

            // The name is built by concatenating the project object itself, so it uses the
            // project's toString rather than getName.
            jobrequest = new NonAgentVanillaJobRequest("Notification for " + project,
                    project, null, scheme, delegate);
        }
        else {
            Object source = event.getSource();
            // Named sources supply their own name. Any other source uses String.valueOf, so a null
            // source gives "Notification for null".
            String name = source instanceof Named
                    ?
                    ((Named) source).getName()
                    :
                    String.valueOf(source);
                    
            // Casting null to Project selects the constructor overload that takes a Project, so
            // the job has no owning project.
            jobrequest = new NonAgentVanillaJobRequest("Notification for " + name,
                    (Project) null, null, scheme, delegate);
        }

        return jobrequest;
    }
}
