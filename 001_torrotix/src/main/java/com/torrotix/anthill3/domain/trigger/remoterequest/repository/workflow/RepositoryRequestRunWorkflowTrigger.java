/*
 * Instead of requesting a new build, this variant runs the trigger's workflow on an existing build
 * life picked by a beanshell script. trigger passes the project, workflow and incoming properties
 * to the script and requires a BuildLife back. It warns if that build life's originating workflow
 * is inactive, then builds a request carrying the forced flag, priority and properties and hands
 * it to BuildService.runWorkflow. The script is the only state added here; duplicate and the XML
 * importer carry it alongside the trigger code handled by the parent.
 */
package com.torrotix.anthill3.domain.trigger.remoterequest.repository.workflow;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.trigger.RunWorkflowTriggerInterface;
import com.torrotix.anthill3.domain.trigger.Trigger;
import com.torrotix.anthill3.domain.trigger.remoterequest.repository.RepositoryRequestTrigger;
import com.torrotix.anthill3.domain.triggercode.TriggerCode;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

@XMLSerializableElement(name="trigger")
public class RepositoryRequestRunWorkflowTrigger extends RepositoryRequestTrigger implements
    RunWorkflowTriggerInterface {
    private static final Logger log = Logger.getLogger(RepositoryRequestRunWorkflowTrigger.class);

    private static final long serialVersionUID = -6262477115708003357L;

    /**
     * Beanshell source evaluated on every trigger; it is null until set.
     */
    @XMLBasicElement(name="build-life-script")
    private String buildLifeSelectorScript = null;

    public RepositoryRequestRunWorkflowTrigger() {
        super();
    }

    protected RepositoryRequestRunWorkflowTrigger(boolean isNew) {
        super(isNew);
    }

    protected RepositoryRequestRunWorkflowTrigger(TriggerCode triggerCode) {
        super(triggerCode);
    }

    public String getScript() {
        return buildLifeSelectorScript;
    }

    public void setScript(String buildLifeSelectorScript) {
        // No validation, so null or empty scripts are accepted and only fail when triggered.
        setDirty();
        this.buildLifeSelectorScript = buildLifeSelectorScript;
    }

    @Override
    public void trigger(Date triggerDate, Properties props, Object cause) {
        if (isTriggerable()) {
            try {
                // These three names are the variables the script can use; "properties" may be
                // null.
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("project", getProject());
                paramMap.put("workflow", getWorkflow());
                paramMap.put("properties", props);
                // A result that is not a BuildLife throws ClassCastException, which the catch
                // below logs.
                BuildLife buildLife = 
                    (BuildLife) ScriptEvaluator.evaluate(buildLifeSelectorScript, "beanshell", paramMap);
                // A null result becomes an exception, so the catch logs it and no request is sent.
                if (buildLife == null) {
                    throw new NullPointerException("The script "
                        + buildLifeSelectorScript + " did not return a buildlife");
                }
                
                String buildLifeStamp = buildLife.getLatestStampValue();
                // The fallback label is used only in the warning message below.
                buildLifeStamp = buildLifeStamp == null ? "Unstamped Build Life" : buildLifeStamp;
                
                // Warn when the build life's originating workflow is inactive.
                Workflow buildLifeWorkflow = buildLife.getOriginatingWorkflow().getWorkflow();
                // An inactive originating workflow does not stop the run; it is only logged as a
                // warning.
                if (!buildLifeWorkflow.isActive()) {
                    log.warn(String.format(
                        "Trigger \"%s\" (Id: %d) has requested a run of secondary workflow"
                        + " \"%s\" (Id: %d) on build life \"%s\" (Id: %d) of inactive workflow"
                        + " \"%s\" (Id: %d)."
                        , getName(), getId(), getWorkflow().getName(), getWorkflow().getId()
                        , buildLifeStamp, buildLife.getId()
                        , buildLifeWorkflow.getName(), buildLifeWorkflow.getId()));
                }
                
                // Unlike the parent, the request is bound to the selected build life, the workflow
                // and the server group; no workspace date or source change flag is set.
                BuildRequest request = new BuildRequest(buildLife, getWorkflow(), getServerGroup(),
                    UserFactory.getSystemUser(), RequestSourceEnum.REPOSITORY, this);
                // forced is an inherited field, copied onto the request as is.
                request.setForcedFlag(this.forced);
                
                request.setPriority(this.getPriority());
                request.logMessage("Requested by trigger " + getName() + " (" + getId() + ")");

                // Overrides are applied before the props loop, in the same order as the parent.
                applyUserOverriddenPropertyValues(request);

                if (props != null) {
                    Enumeration propEnum = props.keys();
                    
                    while (propEnum.hasMoreElements()) {
                        String propName = (String) propEnum.nextElement();
                        String propValue = props.getProperty(propName);
                        
                        request.setPropertyValue(propName, propValue, false);
                    }
                }

                BuildService.getInstance().runWorkflow(request);
            }
            catch (Exception pe) {
                log.error(pe);
            }
        } else if (log.isInfoEnabled()) {
            // Names the trigger by getName, where the parent uses its trigger code.
            log.info("Skipping trigger '" + getName() + "' it or its workflow or project "
                + "is inactive or disabled.");
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(RepositoryRequestRunWorkflowTrigger.class.getName());
        s.append(" {");
        s.append("\n  id:         ").append(getId());
        s.append("\n  version:    ").append(getVer());
        s.append("\n  name:       ").append(getName());
        s.append("\n  schedule:");
        s.append("\n}");

        return s.toString();
    }

    public void delete() {
        if (getTriggerCode() != null) {
            getTriggerCode().delete();
        }

        super.delete();
    }

    /**
     * Does not call the parent's duplicate, so the copy has this subtype. It gets a newly stored
     * trigger code, the same script, and then the common attributes.
     */
    public Trigger duplicate() {
     RepositoryRequestRunWorkflowTrigger dupe = new RepositoryRequestRunWorkflowTrigger();
        
        try {
            TriggerCode triggerCode = new TriggerCode(new Handle(dupe));
            triggerCode.store();
            dupe.setTriggerCode(triggerCode);
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        
        dupe.setScript(getScript());
        
        this.copyCommonAttributes(dupe);

        return dupe;
    }
}
