/*
 * Holds the settings for a step that starts another workflow, and turns them into a runnable
 * RunWorkflowStep in buildStep. The target workflow and environment are each kept either as a
 * persistent handle, with a transient object cached on the first get, or as a name that buildStep
 * resolves against the current project and that workflow's environments. Each setter calls
 * setDirty only when the value actually changes, and setting a name clears the matching handle and
 * cached object. Extra properties live in a map whose names are read back in case-insensitive
 * order. The stored flag lets store save an unsaved workflow once, until postStore resets it.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.LifecycleStoreRestore;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.step.workflow.RunWorkflowStep;
import com.torrotix.commons.util.ObjectUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * RunWorkflowStepConfig is the configuration information for a step to run another workflow.
 *
 */
public class RunWorkflowStepConfig extends StepConfig
    implements LifecycleStoreRestore {
    private static final long serialVersionUID = -8252943630448383845L;

    /**
     * Transient cache of the target workflow, filled from workflowHandle by getWorkflow, so it is
     * rebuilt after deserialization.
     */
    private transient Workflow workflow = null;
    /**
     * Persistent reference to the target workflow; null when the step names its workflow through
     * workflowName instead.
     */
    protected Handle workflowHandle = null;
    /**
     * Workflow name that may hold parameters; buildStep only uses it when no workflow object or
     * handle is set.
     */
    protected String workflowName;
    private transient ServerGroup serverGroup = null;
    protected Handle serverGroupHandle = null;
    /**
     * Environment name, matched case-insensitively against the full or short name of the chosen
     * workflow's environments.
     */
    protected String environmentName;
    /**
     * Extra property name-to-value pairs handed to the built step and written by both XML formats.
     */
    protected Map<String, String> name2property = new HashMap<String, String>();
    protected boolean waitForWorkflow = false;
    protected PassPropertiesEnum passRequestProperties = PassPropertiesEnum.NONE;

    /**
     * Re-entry guard for store: set on the first store call and cleared only by postStore.
     */
    private boolean stored = false;

    public RunWorkflowStepConfig() {
        // The cast picks the Handle constructor; a bare null would match both the Handle and
        // Workflow overloads.
        this((Handle) null);
    }

    public RunWorkflowStepConfig(Handle workflowHandle) {
        super(null);

        this.workflow = null;
        this.workflowHandle = workflowHandle;
    }

    public RunWorkflowStepConfig(Workflow workflow) {
        super(null);

        this.workflow = workflow;
        // The handle is derived from the object so the reference survives persistence, while the
        // object field itself is transient.
        this.workflowHandle = Handle.valueOf(workflow);
    }


    protected RunWorkflowStepConfig(boolean isNew) {
        super(isNew);
    }

    /**
     * An explicit workflow or handle wins over workflowName, and an explicit server group wins
     * over environmentName. Property values are copied as stored, with no parameter resolution,
     * and the step gets a fresh map rather than this config's map.
     */
    public RunWorkflowStep buildStep() {
        RunWorkflowStep result = new RunWorkflowStep();

        // look up the workflow
        Workflow workflow = getWorkflow();
        // The name is resolved first, so a parameterised name such as one built from a property
        // becomes a concrete name before the current project is asked for it.
        if ((workflow == null) && (getWorkflowName() != null)) {
            String resolvedWorkflowName = resolve(getWorkflowName());
            workflow = getCurrentProject().getWorkflow(resolvedWorkflowName);
        }

        // look up the environment
        ServerGroup env = getServerGroup();
        // The environment name is only searched when a workflow was found, because matching runs
        // over that workflow's own environments.
        if (workflow != null && env == null && getEnvironmentName() != null) {
            String resolvedEnvName = resolve(getEnvironmentName());

            // match a workflow environment by name or short name
            for (ServerGroup workflowEnv : workflow.getServerGroupArray()) {
                String workflowEnvName = workflowEnv.getName();
                String workflowEnvShortName = workflowEnv.getShortName();

                // The full name is compared directly, while the short name goes through
                // StringUtils, which also handles a null short name. The break keeps the first
                // match, so for a resolved name "qa", an environment named "QA" listed before one
                // with short name "qa" is the one chosen.
                if (workflowEnvName.equalsIgnoreCase(resolvedEnvName)
                        || StringUtils.equalsIgnoreCase(workflowEnvShortName,
                                resolvedEnvName)) {
                    env = workflowEnv;
                    break;
                }
            }
        }

        result.setWorkflow(workflow);
        result.setServerGroup(env);

        Map<String, String> propertyName2Value = new HashMap<String, String>();
        for (String propName : getPropertyNames()) {
            propertyName2Value.put(propName, getProperty(propName));
        }
        result.setPropertyName2Value(propertyName2Value);

        result.setWaitForWorkflow(getWaitForWorkflow());

        result.setPassRequestProperties(getPassRequestProperties());

        copyCommonStepAttributes(result);

        return result;
    }

    /**
     * @return the passRequestProperties
     */
    public PassPropertiesEnum getPassRequestProperties() {
        return passRequestProperties;
    }

    /**
     * @param passRequestProperties the passRequestProperties to set
     */
    public void setPassRequestProperties(PassPropertiesEnum passRequestProperties) {
        // Null is rejected because the equals call below and both XML writers call methods on this
        // field.
        if (passRequestProperties == null) {
            throw new NullPointerException(
                    "The parameter passRequestProperties must not be null.");
        }

        // Setting the same value again leaves the config clean.
        if (!this.passRequestProperties.equals(passRequestProperties)) {
            setDirty();
            this.passRequestProperties = passRequestProperties;
        }
    }

    /**
     * Get the default name for the step.
     * @return The default name.
     */
    public String getName() {
        String result = super.getName();
        // Falls back to a fixed label when StepConfig holds no name.
        if (result == null) {
            result = "Run Workflow Step";
        }
        return result;
    }

    public Workflow getWorkflow() {
        // Dereferences the handle once and caches it in the transient field; later calls return
        // the cached object until a setter clears it.
        if (workflow == null && workflowHandle != null) {
            workflow = (Workflow) workflowHandle.dereference();
        }
        return workflow;
    }

    public int getPropertiesSize() {
        int result = workflow.getPropertiesSize();
        return result;
    }

    public boolean isOverriddenProperties() {
        return workflow.isOverriddenProperties();
    }

    public void setWorkflow(Handle workflowHandle) {
        // A new handle drops the cached object, so the next getWorkflow dereferences the new
        // handle. workflowName is left as it is.
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            this.workflow = null;
            this.workflowHandle = workflowHandle;
        }
    }

    public void setWorkflow(Workflow workflow) {
        Handle workflowHandle = Handle.valueOf(workflow);
        if (!ObjectUtil.isEqual(this.workflowHandle, workflowHandle)) {
            setDirty();
            this.workflow = workflow;
            this.workflowHandle = workflowHandle;
        }
    }

    /**
     * Clearing the handle and cache makes buildStep fall back to resolving this name.
     */
    public void setWorkflowName(String workflowName) {
        if (!ObjectUtil.isEqual(this.workflowName, workflowName)) {
            setDirty();
            this.workflowName = workflowName;
            this.workflow = null;
            this.workflowHandle = null;
        }
    }

    public ServerGroup getServerGroup() {
        if ((serverGroup == null) && (serverGroupHandle != null)) {
            serverGroup = (ServerGroup) serverGroupHandle.dereference();
        }

        return serverGroup;
    }

    public void setServerGroup(ServerGroup serverGroup) {
        Handle serverGroupHandle = Handle.valueOf(serverGroup);
        if (!ObjectUtil.isEqual(this.serverGroupHandle, serverGroupHandle)) {
            setDirty();
            this.serverGroup = serverGroup;
            this.serverGroupHandle = serverGroupHandle;
        }
    }

    /**
     * Clears the server group handle and cache so buildStep searches by this name.
     */
    public void setEnvironmentName(String environmentName) {
        if (!ObjectUtil.isEqual(this.environmentName, environmentName)) {
            setDirty();
            this.environmentName = environmentName;
            this.serverGroup = null;
            this.serverGroupHandle = null;
        }
    }

    public void setProperty(String name, String value) {
        // put returns the previous value, so the config is marked dirty only on a real change:
        // setting "a" to "1" twice marks it once.
        if (!ObjectUtil.isEqual(value, name2property.put(name, value))) {
            setDirty();
        }
    }

    public void removeProperty(String name) {
        // Marks dirty only when a non-null value was removed.
        if (name2property.remove(name) != null) {
            setDirty();
        }
    }

    public void clearProperties() {
        if (!name2property.isEmpty()) {
            name2property.clear();
            setDirty();
        }
    }

    public String getProperty(String name) {
        String result = name2property.get(name);
        return result;
    }

    public String[] getPropertyNames() {
        // Case-insensitive sorting fixes the order used by buildStep, the text form and both XML
        // writers: "b", "A", "c" becomes "A", "b", "c".
        String[] result = name2property.keySet().toArray(new String[]{});
        Arrays.sort(result, String.CASE_INSENSITIVE_ORDER);
        return result;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getAdditionalProperties() {
        // Produces one "name=value" line per property in sorted order, each ending in a newline,
        // or an empty string when there are no properties.
        StringBuilder sb = new StringBuilder();
        for (String propName : getPropertyNames()) {
            sb.append(propName).append("=").append(getProperty(propName)).append("\n");
        }

        return sb.toString();
    }

    public boolean getWaitForWorkflow() {
        return waitForWorkflow;
    }

    public void setWaitForWorkflow(boolean waitForWorkflow) {
        if (waitForWorkflow != this.waitForWorkflow) {
            setDirty();
            this.waitForWorkflow = waitForWorkflow;
        }
    }

    /**
     * Copies handles but not cached objects, so the copy dereferences on first use. Properties go
     * through setProperty into the copy's own map.
     */
    public RunWorkflowStepConfig duplicate() {
        RunWorkflowStepConfig result = new RunWorkflowStepConfig();

        result.workflow = null;
        result.workflowHandle = workflowHandle;
        result.serverGroup = null;
        result.serverGroupHandle = serverGroupHandle;
        result.workflowName = this.workflowName;
        result.environmentName = this.environmentName;
        result.waitForWorkflow = this.waitForWorkflow;

        result.passRequestProperties = this.passRequestProperties;

        String[] names = getPropertyNames();
        for (String name : names) {
            result.setProperty(name, getProperty(name));
        }

        duplicateCommonAttributes(result);

        return result;
    }

    /**
     * This hook and resolve are protected so subclasses can replace project lookup and parameter
     * resolution used by buildStep.
     */
    protected Project getCurrentProject() {
        return ProjectLookup.getCurrent();
    }

    protected String resolve(String s) {
        return ParameterResolver.resolve(s);
    }

    public void preStore() {
    }

    /**
     * The superclass store runs on every call. The workflow is stored at most once per cycle, and
     * only when its object is cached here and it has no unit of work.
     */
    public void store() {
        super.store();
        if (stored == false) {
            stored = true;

            if (workflow != null && workflow.getUnitOfWork() == null) {
                getWorkflow().store();
            }
        }
    }

    public void postStore() {
        // Re-arms store for the next store cycle.
        stored = false;
    }

    public void postRestore() {
    }
}
