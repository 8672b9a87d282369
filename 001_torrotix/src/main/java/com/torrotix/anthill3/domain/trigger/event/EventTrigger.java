/*
 * EventTrigger turns an incoming event into a queued build. The trigger method checks
 * isTriggerable and borrows or opens a unit of work. It then builds a BuildRequest from the
 * workflow's build profile, layers in overridden properties, the raw event properties and
 * "event."-prefixed cause properties, and hands the request to BuildService.runBuild. The trigger
 * also holds a reference to an event Script as a persistent Handle, which is resolved lazily into
 * a transient cache. After a store or delete, the lifecycle callbacks send a JSON distributed
 * event carrying the trigger id, and subclasses reuse addEventProperties and copyCommonAttributes
 * while replacing trigger.
 */
package com.torrotix.anthill3.domain.trigger.event;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.eventscript.Script;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleDelete;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.distributedevents.DistributedEventServiceFactory;
import com.torrotix.anthill3.services.event.WithEventTriggerProperties;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.EventService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@XMLSerializableElement(name = "trigger")
public class EventTrigger extends Trigger implements LifecycleStoreRestore, LifecycleDelete {

    private static final Logger log = Logger.getLogger(EventTrigger.class);
    
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * These are the values sendDistributedEvent puts under "distributedEventType": postStore sends
     * the first and postDelete the second.
     */
    public static final String DISTRIBUTED_EVENT_TYPE_STORED = "EventTriggerStored";
    public static final String DISTRIBUTED_EVENT_TYPE_DELETED = "EventTriggerDeleted";

    // Resolved lazily from scriptHandle.
    private transient Script eventScript = null;
    
    /**
     * This is the persisted form of the script reference. copyCommonAttributes shares it with
     * copies, and XML import assigns it directly, while eventScript is only a cache of its
     * dereferenced value.
     */
    protected Handle scriptHandle = null;
    
    /** 
     * Constructor 
     */
    public EventTrigger() {
        super();
    }

    /**
     * CTOR
     * @param isNew
     */
    public EventTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#getDescription()
     */
    public String getDescription() {
        // This needs a non-null workflow and project; for workflow "Nightly" in project "Core" it
        // yields "Run Nightly on Core".
        return "Run " + getWorkflow().getName() + " on " + getWorkflow().getProject().getName();
    }
    
    public Script getEventScript() {
        // The handle is dereferenced only while the cache is empty, so after one successful lookup
        // the cached Script is returned directly; if dereference yields null, the next call tries
        // again.
        if (eventScript == null && scriptHandle != null) {
            eventScript = (Script) scriptHandle.dereference();
        }
        return eventScript;
    }
    
    public void setEventScript(Script eventScript) {
        // The object is marked dirty first, then the cache and the handle are set to the same
        // Script; passing null clears both.
        setDirty();
        this.eventScript = eventScript;
        scriptHandle = (eventScript == null) ? null : new Handle(eventScript);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#trigger(Date, Properties, Object)
     */
    public void trigger(Date triggerDate, Properties props, Object cause) {
        // When isTriggerable is false nothing is queued and only an info message is logged.
        if (isTriggerable()) {
            UnitOfWork uow = null;
            boolean createdUow = false;
            // An active unit of work is reused; otherwise one is opened and flagged in createdUow,
            // so the finally block closes only a unit of work this call opened.
            if (UnitOfWork.hasCurrent()) {
                uow = UnitOfWork.getCurrent();
            }
            else {
                createdUow = true;
                uow = UnitOfWork.create(null);
            }

            try {
                if (createdUow) {
                    uow.setUser(UserFactory.getSystemUser());
                }


                // The request targets the workflow's build profile, is attributed to the system
                // user with source EVENT, and records this trigger as its origin.
                BuildRequest request = new BuildRequest(getWorkflow().getBuildProfile(), 
                        UserFactory.getSystemUser(), RequestSourceEnum.EVENT, this);
                
                request.setForcedFlag(this.forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " + getName() + " (" + getId() + ")");
                // Properties are applied in a fixed order: overridden values first, then the raw
                // props, then the cause's "event." properties.
                applyUserOverriddenPropertyValues(request);
                
                // Add the event's triggering properties.
                if (props != null) {
                    // Each key is cast to String, so a non-String key raises ClassCastException,
                    // which the catch below does not handle.
                    Enumeration propEnum = props.keys();
                    while (propEnum.hasMoreElements()) {
                        String propName = (String) propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        request.setPropertyValue(propName, propValue, false);
                    }
                }
                
                addEventProperties(request, cause);
                
                // Queue up the build request.
                BuildService buildService = BuildService.getInstance();
                // The request is queued through runBuild; the subclasses use runWorkflow instead.
                buildService.runBuild(request);
            }
            catch (PersistenceException pe) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error(pe);
                }
            }
            finally {
                if (createdUow) {
                    uow.close();
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Skipping trigger '" + this.getName() + "' " +
                        "it or its workflow or project is inactive or disabled." );
            }
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(EventTrigger.class.getName()).append(" {");
        s.append("\n  id:         ").append(getId());
        s.append("\n  version:    ").append(getVer());
        s.append("\n  name:       ").append(getName());
        s.append("\n}");
        return s.toString();
    }
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#duplicate()
     */
    @Override
    public Trigger duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        EventTrigger result;
        try {
            // The new trigger gets the shared script handle and Trigger's common attributes; the
            // try/finally only brackets the work with trace messages.
            result = new EventTrigger();
            copyCommonAttributes(result);
        } finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#copyCommonAttributes(com.torrotix.anthill3.domain.trigger.Trigger)
     */
    @Override
    protected void copyCommonAttributes(Trigger target) {
        // The cast requires target to be an EventTrigger or a subclass. The copy shares the same
        // Handle object and starts with an empty cache, so it resolves its own Script on first
        // use.
        EventTrigger etarget = (EventTrigger) target;
        
        // Script reference.
        etarget.eventScript = null;
        etarget.scriptHandle = scriptHandle;
        
        super.copyCommonAttributes(target);
    }
    
    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postRestore()
     */
    public void postRestore() {
        // Nothing.
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#postStore()
     */
    public void postStore() {
        this.sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_STORED);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore#preStore()
     */
    public void preStore() {
        // Nothing.
    }
    
    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#postDelete()
     */
    public void postDelete() {
        this.sendDistributedEvent(DISTRIBUTED_EVENT_TYPE_DELETED);
    }

    /**
     * 
     * @see com.torrotix.anthill3.domain.persistent.LifecycleDelete#preDelete()
     */
    public void preDelete() {
        // Nothing.
    }

    /**
     * The payload holds event_type_name "DistributedEvent", the given type and this trigger's id,
     * and is sent through the distributed event service. Any failure, including a JSON error, is
     * logged without the exception and swallowed, so postStore and postDelete return normally.
     */
    private void sendDistributedEvent(String eventType) {
        try {
            JSONObject json = new JSONObject();
            json.put("event_type_name", "DistributedEvent");
            json.put("distributedEventType", eventType);
            json.put("triggerId", this.getId());
            
            Event event = new Event(json);
            EventService eventService = DistributedEventServiceFactory.getEventService();
            eventService.sendEvent(event);
        } catch (Exception e) {
            log.error("Unable to send event for Event Trigger change.");
        }
    }
    
    /**
     * Only causes that implement WithEventTriggerProperties contribute, and a null cause adds
     * nothing. Each entry with a non-blank name is set with an "event." prefix, so "branch"="main"
     * becomes "event.branch"="main". Null, empty or whitespace-only names are skipped, names are
     * prefixed untrimmed, and null values are passed through.
     */
    protected void addEventProperties(BuildRequest request, Object eventObject) {
        // If the event object can provide property values, use them.
        if (eventObject instanceof WithEventTriggerProperties) {
            WithEventTriggerProperties withProps = (WithEventTriggerProperties) eventObject;
            Map<String, String> props = withProps.getProperties();
            if (props != null) {
                for (Map.Entry<String, String> e : props.entrySet()) {
                    String name = e.getKey();
                    String value = e.getValue();
                    if (name != null && name.trim().length() > 0) {
                        name = "event." + name;
                        request.setPropertyValue(name, value, false);
                    }
                }
            }
        }
    }
}
