/*
 * Runs an operational workflow each time the schedule fires, without pooling. Each firing builds
 * one operational request for the workflow and server group and passes it straight to
 * BuildService.runWorkflow. prepare is empty, so the shared map used by the parent class is never
 * filled or read here. Any exception while building or running the request is caught and logged,
 * so it does not reach the caller of trigger.
 */
package com.torrotix.anthill3.domain.trigger.scheduled.operations;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.RunOperationTriggerInterface;
import com.torrotix.anthill3.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A Trigger which goes off on a Schedule and triggers an OperationFlow
 *
 */
@XMLSerializableElement(name="trigger")
public class ScheduledRunOperationTrigger extends ScheduledTrigger
implements RunOperationTriggerInterface {
    
    private static final Logger log = Logger.getLogger(ScheduledRunOperationTrigger.class);
    
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public ScheduledRunOperationTrigger() {
        super();
    }
    
    
    /**
     * Constructor
     */
    public ScheduledRunOperationTrigger(boolean isNew) {
        super(isNew);
    }
    

    /**
     * Left empty because trigger builds and runs its own request, so nothing is pooled in the
     * context map.
     */
    @Override
    public void prepare(Map context) {
        // Do Nothing
    }

    
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        // The request is owned by the system user, tagged SCHEDULED, and copies the forced flag,
        // priority and overridden properties, as in the parent's prepare.
        if (isTriggerable()) {
            try {
                BuildRequest request = BuildRequest
                    .createOperationalRequest(
                            getWorkflow(),
                            getServerGroup(),
                            UserFactory.getSystemUser(),
                            RequestSourceEnum.SCHEDULED,
                            this);
                request.setForcedFlag(forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " 
                        + getName() + " (" + getId() + ")");
                applyUserOverriddenPropertyValues(request);

                BuildService buildService = BuildService.getInstance();
                buildService.runWorkflow(request);
            }
            catch (Exception pe) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error(pe);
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
    
    
    @Override
    public ScheduledRunOperationTrigger duplicate() {
        ScheduledRunOperationTrigger dupe = new ScheduledRunOperationTrigger();

        // Copies the base trigger attributes and adds the copy to this trigger's schedule.
        copyCommonAttributes(dupe);

        return dupe;
    }
}
