/*
 * Describes a status being applied to a build life, built from a BuildLifeStatus whose origin
 * becomes the event source. The status and build life are kept as handles and reloaded on each
 * getter call, while the assignment date is copied. The job trace, workflow case and notification
 * scheme are reached by going through the origin, so they exist only for job-trace origins.
 * getProperties turns all of this into a string map once and caches it.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.notification.NotificationBuildProfileEvent;
import com.torrotix.anthill3.domain.notification.NotificationScheme;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.services.event.WithEventTriggerProperties;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * EventObject for a status being applied to a build life. The source of the
 * event is the origin of the build life status.
 */
public class BuildLifeStatusAppliedEvent extends EventObject
    implements NotificationBuildProfileEvent, WithEventTriggerProperties {

    private final static long serialVersionUID = 2313065246989799274L;

    private static final Logger log = Logger.getLogger(BuildLifeStatusAppliedEvent.class);
    
    /** cached properties so we don't have to regenerate them each time */
    private transient Map<String, String> properties;
    
    /** handle to the applied status */
    private Handle status;
    
    /** handle to the build life the status was applied to */
    private Handle buildLife;
    
    private Date date;
    

    /**
     * Constructor
     * 
     * @param bls the actual BuildLifeStatus instance
     */
    public BuildLifeStatusAppliedEvent(BuildLifeStatus bls) {
        // EventObject rejects a null source with IllegalArgumentException, so the status must have
        // an origin.
        super(bls.getOrigin());
        // Only handles are kept, so the status and build life are reloaded from their handles on
        // each later getter call.
        this.status = Handle.valueOf(bls.getStatus());
        this.buildLife = Handle.valueOf(bls.getBuildLife());
        this.date = bls.getDateAssigned();
    }


    /**
     * @return the BuildLifeStatusOrigin
     */
    @Override
    public BuildLifeStatusOrigin getSource() {
        // The cast holds because the constructor only ever passes a BuildLifeStatusOrigin as the
        // source.
        return (BuildLifeStatusOrigin) super.getSource();
    }
    
    /**
     * Returns null when the origin is not a job trace, or when it is a job trace of some other
     * kind.
     */
    public BuildLifeJobTrace getBuildLifeJobTrace() {
        BuildLifeJobTrace result = null;
        JobTrace jt = getJobTrace();
        if (jt instanceof BuildLifeJobTrace) {
            result = (BuildLifeJobTrace) jt;
        }
        return result;
    }
    
    /**
     * Gives null for user, external or any other non-job-trace origin.
     */
    public JobTrace getJobTrace() {
        BuildLifeStatusOrigin origin = getSource();
        if (origin instanceof BuildLifeStatusOriginJobTrace) {
            JobTrace jt = ((BuildLifeStatusOriginJobTrace) origin).getJobTrace();
            return jt;
        }
        return null;
    }
    
    /**
     * @return the status applied
     */
    public Status getStatus() {
        return (Status) status.dereference();
    }
    

    /**
     * @return the WorkflowCase for this status (this will be null for
     *     BuildLifeStatusOrigins that aren't BuildLifeJobTraces, such as
     *     BuildLifeStatusOriginUser)
     */
    public WorkflowCase getWorkflowCase() {
        BuildLifeJobTrace bljt = getBuildLifeJobTrace();
        return bljt == null ? null : bljt.getWorkflowCase();
    }
    
    /**
     * @return the BuildLife 
     */
    public BuildLife getBuildLife() {
        return (BuildLife) buildLife.dereference();
    }
    
    /**
     * @return when the BuildLifeStatus was applied
     */
    public Date getDate() {
        return ObjectUtils.clone(date);
    }
    
    /**
     * @return the NotificationScheme to use when posting an event of this type
     */
    public NotificationScheme getNotificationScheme() {
        // A scheme is found only through the workflow of the case that applied the status, so
        // user-assigned statuses give null.
        WorkflowCase wcase = getWorkflowCase();
        NotificationScheme scheme = null;
        if (wcase != null) {
            scheme = wcase.getWorkflow().getNotificationScheme();
        }
        return scheme;
    }
    
    /**
     * @return the BuildProfile for this status applied event
     */
    public BuildProfile getBuildProfile() {
        return getBuildLife().getProfile();
    }
    
    
    /**
     * @return a map of the properties which get set on the event
     */
    public synchronized Map<String, String> getProperties() {
        // The map is built on the first call and reused after that. The method is synchronized so
        // that concurrent callers do not both build it. The field is transient, so a deserialized
        // event rebuilds the map.
        if (properties == null) {
            Map<String, String> props = new HashMap<String, String>();
            BuildLife bl = getBuildLife();
            Project proj = bl.getProject();
            // workflowId is the workflow of the build life's profile, which may differ from the
            // workflow case that applied the status.
            Workflow origWorkflow = bl.getProfile().getWorkflow();
            
            // The id is read from the handle, so the status does not have to be loaded for it.
            putObject(props, "statusId", status.getId());
            putObject(props, "statusName", getStatus().getName());
            putObject(props, "buildLifeId", bl.getId());
            putObject(props, "projectId", proj.getId());
            putObject(props, "workflowId", origWorkflow.getId());
            putObject(props, "projectName", proj.getName());
            BuildLifeStatusOrigin origin = getSource();
            String message = origin.getMessage();
            putObject(props, "message", message);

            Long jobTraceId, userId;
            String userName;
            // Each known origin fills in either the job trace id or the user id and name. The
            // other fields, and all three for an external origin, stay null.
            if (origin instanceof BuildLifeStatusOriginExternal) {
                jobTraceId = null;
                userId = null;
                userName = null;
            }
            else if (origin instanceof BuildLifeStatusOriginJobTrace) {
                BuildLifeStatusOriginJobTrace blso =
                    (BuildLifeStatusOriginJobTrace) origin;
                jobTraceId = blso.getJobTrace().getId();
                userId = null;
                userName = null;
            }
            else if (origin instanceof BuildLifeStatusOriginUser) {
                BuildLifeStatusOriginUser blso =
                    (BuildLifeStatusOriginUser) origin;
                jobTraceId = null;
                userId = blso.getUser().getId();
                userName = blso.getUser().getName();
            }
            else {
                // Unrecognised origin types do not fail. They are logged and all three fields are
                // left null.
                String name = origin.getClass().getName();
                log.warn("Can not handle event properties for " +
                         "BuildLifeStatusAppliedEvent with origin type " + name);
                jobTraceId = null;
                userId = null;
                userName = null;
            }
            // Null values are stored as empty strings by putObject, so the keys are always
            // present.
            putObject(props, "jobTraceId", jobTraceId);
            putObject(props, "userId", userId);
            putObject(props, "userName", userName);
            
            // Wrapped as unmodifiable so that callers cannot change the shared cached map.
            properties = Collections.unmodifiableMap(props);
        }
        return properties;
    }

    
    private void putObject(Map<String, String> props, String name, Object value) {
        // ObjectUtils.toString turns null into "" and anything else into its toString, so a Long
        // 42 becomes "42".
        props.put(name, ObjectUtils.toString(value));
    }
}
