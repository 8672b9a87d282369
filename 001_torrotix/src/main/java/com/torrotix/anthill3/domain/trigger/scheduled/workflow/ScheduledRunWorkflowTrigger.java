/*
 * Runs a secondary workflow on a build life that a BeanShell script picks each time the schedule
 * fires. The script receives the project and workflow and returns the build life, or null to skip
 * the run. If the build life's originating workflow is inactive, the run is refused with a
 * warning. Otherwise a non-originating request is sent to BuildService.runWorkflow. prepare is
 * empty, so nothing is pooled. The script is the only state this class adds; duplicate copies it
 * and the matching importer/exporter writes and reads it.
 */
package com.torrotix.anthill3.domain.trigger.scheduled.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.anthill3.domain.trigger.scheduled.ScheduledTrigger;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class ScheduledRunWorkflowTrigger extends ScheduledTrigger
implements RunWorkflowTriggerInterface {
    
    private static final Logger log = 
        Logger.getLogger(ScheduledRunWorkflowTrigger.class);
    
    private static final long serialVersionUID = -6262477115708003357L;
    
    
    /**
     * Beanshell script that selects the build life to run the workflow on
     */
    @XMLBasicElement(name="build-life-script") 
    private String buildLifeSelectorScript = null;

    
    
    /**
     * Constructor
     */
    public ScheduledRunWorkflowTrigger() {
        super();
    }
    
    
    
    /**
     * Constructor
     */
    public ScheduledRunWorkflowTrigger(boolean isNew) {
        super(isNew);
    }
    
    
    
    public String getScript() {
        return buildLifeSelectorScript;
    }


    
    /**
     * Marks the trigger dirty so that the new script is saved.
     */
    public void setScript(String buildLifeSelectorScript) {
        setDirty();
        this.buildLifeSelectorScript = buildLifeSelectorScript;
    }

    
    
    @Override
    public void prepare(Map context) {
        // Do Nothing
    }
    
    
    
    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            try {
                // These keys are the variable names the script can use.
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("project", getProject());
                paramMap.put("workflow", getWorkflow());
                // The script must yield a BuildLife or null. Any other type fails the cast, and
                // the exception is logged by the catch below.
                BuildLife buildLife = (BuildLife) 
                ScriptEvaluator.evaluate(buildLifeSelectorScript, "beanshell", paramMap);
    
                if (buildLife == null) {
                    log.info("The script for scheduled trigger " + getName() 
                            + " did not return a buildlife, "
                            + "skipping execution.");
                    // Returns from inside the try, so no request is created and nothing else is
                    // logged.
                    return;
                }
                
                String buildLifeStamp = buildLife.getLatestStampValue();
                // The fallback label is used only in the warning message below.
                buildLifeStamp = buildLifeStamp == null ? 
                        "Unstamped Build Life" : buildLifeStamp;
                // The active check is made on the workflow that created the build life, not on
                // this trigger's workflow. Whether this trigger's own workflow is runnable was
                // already settled by isTriggerable.
                Workflow buildLifeWorkflow = 
                    buildLife.getOriginatingWorkflow().getWorkflow();
                
                if (!buildLifeWorkflow.isActive()) {
                    log.warn(String.format(
                            "Trigger \"%s\" (Id: %d) has requested a run "
                            + "of secondary workflow \"%s\" (Id: %d) on "
                            + "build life \"%s\" (Id: %d) of inactive "
                            + "workflow \"%s\" (Id: %d).",
                            getName(), getId(), 
                            getWorkflow().getName(), getWorkflow().getId(),
                            buildLifeStamp, buildLife.getId(),
                            buildLifeWorkflow.getName(), buildLifeWorkflow.getId()
                    ));
                }
                else {
                    // Non-originating request: it runs this trigger's workflow against the chosen
                    // build life on the trigger's server group. It copies the forced flag,
                    // priority and overridden properties.
                    BuildRequest request = BuildRequest
                        .createNonOriginatingRequest(
                                buildLife,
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
            }
            catch (Exception pe) {
                // Script errors, bad casts and request failures all end here and are only logged.
                log.error(pe);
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
    public ScheduledRunWorkflowTrigger duplicate() {
        ScheduledRunWorkflowTrigger dupe = new ScheduledRunWorkflowTrigger();

        // The script is set before the common attributes are copied, and setScript marks the copy
        // dirty.
        dupe.setScript(getScript());
        copyCommonAttributes(dupe);

        return dupe;
    }
}
