/*
 * Schedules build runs for a workflow and pools the requests so that one firing starts them
 * together. prepare builds an originating request for the workflow's build profile and adds it to
 * a set in the caller's map. trigger later removes that whole set and gives it to
 * BuildService.runBuilds in one call. prepare must run before trigger, because trigger only reads
 * the map that prepare stored. The link to a Schedule is not held in a field: getSchedule and
 * setSchedule look it up through ScheduleFactory each time and change membership on the Schedule
 * itself.
 */
package com.torrotix.anthill3.domain.trigger.scheduled;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.schedule.ScheduleFactory;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class ScheduledTrigger extends Trigger
implements Schedulable {
    
    private static final Logger log = Logger.getLogger(ScheduledTrigger.class);
    
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * The shared map last passed to prepare. trigger locks on it and drains it. It is not cleared
     * afterwards, so a later trigger call finds no set unless prepare has filled the map again.
     */
    private Map context = null;
    
    
    
    /**
     * Constructor
     */
    public ScheduledTrigger() {
        super();
    }
    
    
    
    /**
     * Constructor
     */
    public ScheduledTrigger(boolean isNew) {
        super(isNew);
    }
    
    
    
    /**
     * Returns an empty string when there is no workflow or the workflow has no project. For
     * example, workflow "build" in project "core" gives "Run build on core".
     */
    public String getDescription() {
        String desc = "";   
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            Project project = workflow.getProject();
            if (project != null) {
                desc = "Run " + getWorkflow().getName() + " on " 
                    + getWorkflow().getProject().getName();
            }
        }
        return desc;
    }


    /**
     * A new trigger returns null without querying. Otherwise each call asks ScheduleFactory again,
     * and any lookup failure is wrapped in an unchecked PersistenceRuntimeException.
     */
    public Schedule getSchedule() {
        Schedule schedule = null;
        
        if (!isNew()) {
            try {
                schedule = ScheduleFactory.getInstance()
                    .restoreForSchedulable(this);
            }
            catch (Exception ex) {
                throw new PersistenceRuntimeException(ex);
            }
        }
        return schedule;
    }
    
    /**
     * Marks the trigger dirty even when nothing changes. Passing the current schedule leaves
     * membership as it is. Passing null only detaches the trigger from the old schedule. While
     * getId is null, no old schedule is looked up, so the trigger is simply added to the new one.
     */
    public void setSchedule(Schedule schedule) {
        Schedule oldSchedule = null;
        setDirty();
        if (getId() != null) {
            try {
                oldSchedule = ScheduleFactory.getInstance()
                    .restoreForSchedulable(this);
            }
            catch (Exception ex) {
                throw new PersistenceRuntimeException(ex);
            }
        }
        
        if (oldSchedule != null && !oldSchedule.equals(schedule)) {
            oldSchedule.removeSchedulable(this);
        }
        
        if (schedule != null && !schedule.equals(oldSchedule)) {
            schedule.addSchedulable(this);
        }
    }
    
    /**
     * The request is owned by the system user and tagged SCHEDULED, and it copies this trigger's
     * forced flag, priority and overridden properties. If the request cannot be created, the
     * PersistenceException is logged and nothing is pooled.
     */
    public void prepare(Map context) {
        if (isTriggerable()) {
            try {
                BuildRequest request = BuildRequest
                    .createOriginatingRequest(
                            getWorkflow().getBuildProfile(),
                            UserFactory.getSystemUser(),
                            RequestSourceEnum.SCHEDULED, 
                            this);
                request.setForcedFlag(forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " 
                        + getName() + " (" + getId() + ")");
                applyUserOverriddenPropertyValues(request);
        
                // Kept so that trigger can later find the same map. It is stored before the lock
                // is taken.
                this.context = context;
                
                // collect the requests in the shared context so they are run together on trigger
                synchronized (context) {
        
                    // The key is ScheduledTrigger's class name rather than getClass(), so every
                    // trigger that prepares into the same map shares one set. Being a HashSet, it
                    // drops requests that are equal under BuildRequest's equals.
                    Set<BuildRequest> requestSet = 
                        (Set) context.get(ScheduledTrigger.class.getName());
                    
                    if (requestSet == null) {
                        requestSet = new HashSet<BuildRequest>();
                        context.put(ScheduledTrigger.class.getName(), requestSet);
                    }
                    requestSet.add(request);
                }
            }
            catch (PersistenceException e) {
                log.error(e);
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Skipping trigger '" + getName() + "' it or its " 
                        + "workflow or project is inactive or disabled.");
            }
        }
    }
    
    
    
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            
            // Nothing was queued if prepare never stored a shared map.
            Map context = this.context;
            if (context == null) {
                return;
            }
            
            synchronized (context) {
        
                // remove, not get, hands the pooled set to exactly one caller. If three triggers
                // prepared into one map, the first to fire runs all three requests, and the other
                // two find null and run nothing.
                Set<BuildRequest> requestSet = 
                    (Set) context.remove(ScheduledTrigger.class.getName());
                
                if (requestSet != null && requestSet.size() > 0) {
                    
                    // runBuilds takes an array, so the set is copied into one of the same size.
                    // The call runs while the map is locked, so a concurrent prepare on that map
                    // waits until it returns.
                    BuildRequest[] requestArray = 
                        new BuildRequest[requestSet.size()];
                    requestSet.toArray(requestArray);
                    
                    log.info("Running " + requestArray.length 
                            + " requests from schedule " + getName());
                    
                    BuildService.getInstance().runBuilds(requestArray);
                }
            }
        }
        else {
            if (log.isInfoEnabled()) {
                log.info("Skipping trigger '" + getName() + "' it or its " 
                        + "workflow or project is inactive or disabled.");
            }
        }
    }
    
    
    
    /**
     * Fires immediately with the current time and no properties or cause.
     */
    public void run() {
        trigger(new Date(), null, null);
    }
    
    
    
    /**
     * The schedule treats this trigger as active exactly when isTriggerable reports true.
     */
    public boolean isActive() {
        return isTriggerable();
    }

    
    /**
     * Detaches the trigger from its schedule before the base deletion. A lookup failure is
     * rethrown as a new PersistenceRuntimeException that carries only the message.
     */
    @Override
    public void delete() {
        try {
            Schedule schedule = getSchedule();
            if (schedule != null) {
                schedule.removeSchedulable(this);
            }
        }
        catch (PersistenceRuntimeException e) {
            throw new PersistenceRuntimeException(e.getMessage());
        }
        super.delete();
    }
    
    /**
     * The end trace message is logged in finally, so it appears even when copyCommonAttributes
     * throws.
     */
    @Override
    public ScheduledTrigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        
        ScheduledTrigger result = null;

        try {
            result = new ScheduledTrigger();

            copyCommonAttributes(result);
        }
        finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }

        return result;
    }
    
    
    /**
     * Do the work required to copy Trigger attributes to a new instance.
     * 
     * @param target The Trigger to receive the contents of this one copied in.
     */
    @Override
    protected void copyCommonAttributes(Trigger target) {
        // The target must be a ScheduledTrigger, or the cast fails. The copy is added to the same
        // Schedule as this trigger, and each getSchedule call here is a separate factory lookup.
        ScheduledTrigger starget = (ScheduledTrigger) target;
        super.copyCommonAttributes(starget);
        
        if (getSchedule() != null) {
            starget.setSchedule(getSchedule());
        }
    }

}
