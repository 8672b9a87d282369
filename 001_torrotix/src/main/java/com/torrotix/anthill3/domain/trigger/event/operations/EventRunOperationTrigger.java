/*
 * A variant of EventTrigger that, on an event, runs the configured workflow on the trigger's
 * server group instead of building a build profile. It creates a BuildRequest from the workflow
 * and server group and submits it with BuildService.runWorkflow. Unit-of-work handling, property
 * layering and "event." cause properties follow the same steps as the parent's trigger, and
 * duplicate reuses the parent's copyCommonAttributes so the script handle and common fields carry
 * over.
 */
package com.torrotix.anthill3.domain.trigger.event.operations;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.RunOperationTriggerInterface;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@XMLSerializableElement(name = "trigger")
public class EventRunOperationTrigger extends EventTrigger implements RunOperationTriggerInterface {

    private static final Logger log = Logger.getLogger(EventRunOperationTrigger.class);
    
    private static final long serialVersionUID = 1L;

    /** 
     * Constructor 
     */
    public EventRunOperationTrigger() {
        super();
    }

    /**
     * CTOR
     * @param isNew
     */
    public EventRunOperationTrigger(boolean isNew) {
        super(isNew);
    }

    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#trigger(Date, Properties, Object)
     */
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        // An inactive trigger queues nothing and only logs at info level.
        if (isTriggerable()) {
            UnitOfWork uow = null;
            boolean createdUow = false;
            // A unit of work this call creates runs as the system user and is closed in the
            // finally block; a borrowed one is left open.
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

                // Unlike the parent, the request is built from the workflow and this trigger's
                // server group rather than from a build profile.
                BuildRequest request = new BuildRequest(getWorkflow(), getServerGroup(),
                        UserFactory.getSystemUser(), RequestSourceEnum.EVENT, this);
                
                request.setForcedFlag(this.forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " + getName() + " (" + getId() + ")");
                // Overrides go in first, then the raw props, then the cause's "event." properties,
                // in that order.
                applyUserOverriddenPropertyValues(request);
                
                // Add the event's triggering properties.
                if (props != null) {
                    // Keys are cast to String; a ClassCastException here is caught by the
                    // catch-all below.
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
                // The request goes through runWorkflow, not runBuild.
                buildService.runWorkflow(request);
            }
            catch (Exception pe) {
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
        String result = EventRunOperationTrigger.class.getName() + " {";
        result += "\n  id:         " + getId();
        result += "\n  version:    " + getVer();
        result += "\n  name:       " + getName();
        result += "\n}";
        return result;
    }
    
    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#duplicate()
     */
    @Override
    public Trigger duplicate() {
        // super.copyCommonAttributes is EventTrigger's version, which shares the script handle and
        // then copies Trigger's common fields.
        EventRunOperationTrigger dupe = new EventRunOperationTrigger();

        super.copyCommonAttributes(dupe);

        return dupe;
    }
}
