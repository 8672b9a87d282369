/*
 * An event trigger that runs this trigger's workflow on an existing build life chosen at trigger
 * time. A BeanShell script held in buildLifeSelectorScript is evaluated with the project, the
 * workflow and, when present, the causing event. The BuildLife it returns becomes the target of a
 * BuildRequest submitted with BuildService.runWorkflow. Unit-of-work handling, property layering
 * and event properties follow the parent, and the XML form adds the script text.
 */
package com.torrotix.anthill3.domain.trigger.event.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.trigger.event.EventTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@XMLSerializableElement(name = "trigger")
public class EventRunWorkflowTrigger extends EventTrigger implements RunWorkflowTriggerInterface {

    private static final Logger log = Logger.getLogger(EventRunWorkflowTrigger.class);
    
    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * This holds the selector script source, which is evaluated as BeanShell on every trigger and
     * must return a BuildLife.
     */
    @XMLBasicElement(name = "build-life-script")
    private String buildLifeSelectorScript = null;

    /**
     * Constructor
     */
    public EventRunWorkflowTrigger() {
        super();
    }

    /**
     * CTOR
     * @param isNew
     */
    public EventRunWorkflowTrigger(boolean isNew) {
        super(isNew);
    }

    /*
     * Accessors.
     */
    public String getScript() {
        return buildLifeSelectorScript;
    }
    
    public void setScript(String buildLifeSelectorScript) {
        // Marks the trigger dirty before replacing the script, including when it is set to null.
        setDirty();
        this.buildLifeSelectorScript = buildLifeSelectorScript;
    }

    /**
     * @see com.torrotix.anthill3.domain.trigger.Trigger#trigger(Date, Properties, Object)
     */
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        // An inactive trigger evaluates no script and queues nothing; it only logs at info level.
        if (isTriggerable()) {
            UnitOfWork uow = null;
            boolean createdUow = false;
            // A unit of work this call opens runs as the system user and is closed in the finally
            // block.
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
                
                // The script always sees "project" and "workflow"; "event" is bound only when the
                // cause is a java.util.EventObject, so scripts for other causes cannot use it.
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("project", getProject());
                paramMap.put("workflow", getWorkflow());
                if (cause != null && cause instanceof EventObject) {
                    paramMap.put("event", cause);
                }

                // A result that is not a BuildLife makes the cast throw ClassCastException, which
                // the catch below logs, and nothing is queued.
                BuildLife buildLife = (BuildLife) ScriptEvaluator.evaluate(buildLifeSelectorScript, "beanshell", paramMap);

                if (buildLife == null) {
                    // The message carries the script text; the catch below only logs it, so a
                    // selector that finds nothing skips the run.
                    throw new NullPointerException("The script " + buildLifeSelectorScript
                            + " did not return a buildlife");
                }

                String buildLifeStamp = buildLife.getLatestStampValue();
                // A build life with no stamp appears as "Unstamped Build Life", and this value is
                // used only in the warning.
                buildLifeStamp = buildLifeStamp == null ? "Unstamped Build Life" : buildLifeStamp;
                Workflow buildLifeWorkflow = buildLife.getOriginatingWorkflow().getWorkflow();

                // An inactive originating workflow does not stop the run; it only logs a warning
                // naming the trigger, the requested workflow, the build life and the originating
                // workflow, each with its id.
                if (!buildLifeWorkflow.isActive()) {
                    log.warn(String.format("Trigger \"%s\" (Id: %d) has requested a run of secondary workflow \"%s\" (Id: %d)"
                            + " on build life \"%s\" (Id: %d) of inactive workflow \"%s\" (Id: %d).", getName(), getId(),
                            getWorkflow().getName(), getWorkflow().getId(), buildLifeStamp, buildLife.getId(),
                            buildLifeWorkflow.getName(), buildLifeWorkflow.getId()));
                }

                // The request ties the selected build life to this trigger's workflow and server
                // group.
                BuildRequest request = new BuildRequest(buildLife, getWorkflow(), getServerGroup(),
                        UserFactory.getSystemUser(), RequestSourceEnum.EVENT, this);
                
                request.setForcedFlag(this.forced);
                request.setPriority(getPriority());
                request.logMessage("Requested by trigger " + getName() + " (" + getId() + ")");
                // Overrides go in first, then the raw props, then the cause's "event." properties.
                applyUserOverriddenPropertyValues(request);
                
                // Add the event's triggering properties.
                if (props != null) {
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
                // The request goes through runWorkflow, as in the operation variant.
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
        StringBuilder s = new StringBuilder();
        s.append(EventRunWorkflowTrigger.class.getName()).append(" {");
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
        // The copy gets the selector script through setScript, which marks it dirty, and then the
        // script handle and common fields through EventTrigger.copyCommonAttributes.
        EventRunWorkflowTrigger dupe = new EventRunWorkflowTrigger();

        dupe.setScript(getScript());
        super.copyCommonAttributes(dupe);

        return dupe;
    }
}
