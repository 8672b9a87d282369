/*
 * Resolves property expressions such as "${p:name}" and plain property names against the context
 * objects that the lookup helpers return for the current thread: step, job, build request,
 * workflow, build life, project, environment and server settings. The static entry points create a
 * fresh instance for each call, and the instance holds no fields. doEvaluate reads the expression
 * prefix and either runs resolveProperty, which asks each source in a fixed order until one gives
 * a non-null value, or queries the current agent. getEnvironmentVariables merges every source's
 * properties so that higher-priority sources win, keeps names carrying an "env/" marker, and adds
 * flagged plugin-group properties.
 */
package com.torrotix.anthill3.runtime.scripting;

import com.torrotix.anthill3.command.EnvironmentVariable;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentProperty;
import com.torrotix.anthill3.domain.project.envprops.ProjectEnvironmentPropertyFactory;
import com.torrotix.anthill3.domain.project.prop.ProjectProperty;
import com.torrotix.anthill3.domain.property.Property;
import com.torrotix.anthill3.domain.property.PropertyHolder;
import com.torrotix.anthill3.domain.property.PropertyInformation;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueHolder;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettings;
import com.torrotix.anthill3.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowProperty;
import com.torrotix.anthill3.runtime.scripting.helpers.AgentHelper;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildRequestLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.EnvironmentLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.JobTraceLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.WorkflowLookup;
import com.torrotix.anthill3.services.jobs.StepExecutor;
import com.torrotix.anthill3.step.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility to evaluate a property expression according to the current thread, build life, build request, step, etc.
 */
public class PropertyEvaluator {
    /**
     * Used only by doEvaluate, and only when debug logging is on.
     */
    private static final Logger log = Logger.getLogger(PropertyEvaluator.class.getName());


    /**
     * Each call returns a new instance; since the class keeps no instance fields, nothing carries
     * over from one evaluation to the next.
     */
    protected static PropertyEvaluator getInstance() {
        return new PropertyEvaluator();
    }

    /**
     * Evaluate the given string.
     */
    public static String evaluate(String propertyString) {
        // Returns null for any input that is not wrapped in "${" and "}"; see doEvaluate for how
        // each prefix is handled.
        return getInstance().doEvaluate(propertyString);
   }

    /**
     * Evaluate the given array of strings.  The array elements are modified in place.
     */
    public static void evaluate(String[] propertyStringArray) {
        // A null or empty array is left untouched; otherwise every slot is overwritten, so an
        // element that is not a "${...}" expression becomes null.
        if (propertyStringArray != null && propertyStringArray.length > 0) {
            for (int p = 0; p < propertyStringArray.length; p++) {
                propertyStringArray[p] = evaluate(propertyStringArray[p]);
            }
        }
    }

    /**
     * Resolves the value of a property. Does not pay any attention to
     * the expression syntax -- it's a direct lookup.
     */
    public static String resolve(String name) {
        // The name is trimmed before lookup; a null or blank name yields null, and "${...}"
        // wrappers are not stripped.
        return getInstance().resolveProperty(name);
    }

    /**
     * Collects environment variables from the current thread's context.
     * For example, property values (from various sources) whose names
     * begin with "env/" are environment variables.
     */
    public static Set<EnvironmentVariable> collectEnvironmentVariables() {
        // The returned set is unmodifiable and keeps insertion order.
        return getInstance().getEnvironmentVariables();
    }


    protected String doEvaluate(String string) {
        String result = null;

        // only property expressions are evaluated; anything else yields null
        if (string != null && string.startsWith("${") && string.endsWith("}")) {
            // Strict property form: when no source knows the name, the original expression is
            // returned unchanged, e.g. "${p:missing}" evaluates to "${p:missing}".
            if (string.startsWith("${property:") || string.startsWith("${p:")) {
                // The name runs from the first colon to the character before the closing brace,
                // and an escaped brace is unescaped, e.g. "${p:a\}b}" gives "a\}b" and then "a}b".
                String propName = getPropertyNameFromExpression(string).replaceAll("\\\\[}]", "}");
                result = resolveProperty(propName);
                if (result == null) result = string;

            } else if (string.startsWith("${property?:") || string.startsWith("${p?:")) {
                String propName = getPropertyNameFromExpression(string).replaceAll("\\\\[}]", "}");
                result = resolveProperty(propName);
                if (result == null) result = "";

            } else if (string.startsWith("${agent:") || string.startsWith("${a:")) {
                String propName = getPropertyNameFromExpression(string).replaceAll("\\\\[}]", "}");
                result = getAgentPropertyValue(propName);
                if (result == null) result = string;

            } else if (string.startsWith("${agent?:") || string.startsWith("${a?:") || string.startsWith("${?:")) {
                String propName = getPropertyNameFromExpression(string).replaceAll("\\\\[}]", "}");
                result = getAgentPropertyValue(propName);
                if (result == null) result = "";

            } else {
                // Any other "${...}" prefix is handed whole to the agent's own resolver; the
                // result is null if there is no agent or the agent cannot resolve it.
                result = resolveAgentProperty(string);
            }

            // If the resolved value appears among ParameterResolver's secure values it is masked
            // in the log; the expression text itself is still logged as given.
            if  (log.isDebugEnabled()) {
                String val = result;
                Set<String> secured = ParameterResolver.getSecurePropertyValues();
                if (secured.contains(result)) {
                    val = "****";
                }
                log.debug("Resolved property: " + string + " To: " + val);
            }
        }

        return result;
    }


    /**
     * Collects environment variables from the current thread's context.
     * For example, property values (from various sources) whose names
     * begin with "env/" are environment variables.
     */
    protected Set<EnvironmentVariable> getEnvironmentVariables() {
        // Variables taken from "env/" property names are added before those from plugin property
        // groups, and the set keeps that order.
        Set<EnvironmentVariable> result = new LinkedHashSet<EnvironmentVariable>();

        // getAllPropertyValues has already merged the sources, so each property name appears once
        // with its winning value.
        for (Map.Entry<String, String> entry : getAllPropertyValues().entrySet()) {
            String name = entry.getKey();
            // For example "env/PATH" yields variable "PATH", and "build.env/HOME" yields "HOME".
            if (isPropertyEnvironmentVariable(name)) {
                String envVarName = getPropertyEnvironmentVariableName(name);
                result.add(new EnvironmentVariable(envVarName, entry.getValue()));
            }
        }

        result.addAll(getEnvironmentVariablesFromPropertyValueGroups());

        return Collections.unmodifiableSet(result);
    }

    /**
     * Only groups of type "project" on the current project are scanned, and only definitions
     * flagged to be passed in the environment that also have a value in the group; the definition
     * name is used as the variable name with no prefix stripping.
     */
    protected Set<EnvironmentVariable> getEnvironmentVariablesFromPropertyValueGroups() {
        Set<EnvironmentVariable> result = new LinkedHashSet<EnvironmentVariable>();

        Project project = ProjectLookup.getCurrent();
        if (project != null) {
            for (PropertyValueGroup pvg : project.getPropertyValueGroupsWithType("project")) {
                for (PluginPropertyDefinition propDef : pvg.getPropertyDefinitionGroup().getPropertyDefinitions()) {
                    if (propDef.isPassInEnv()) {
                        String name = propDef.getName();
                        PropertyValue value = pvg.getPropertyValue(name);
                        if (value != null) {
                            result.add(new EnvironmentVariable(name, value.getValue()));
                        }
                    }
                }
            }
        }

        return Collections.unmodifiableSet(result);
    }

    protected boolean isPropertyEnvironmentVariable(String name) {
        // ".env/" must appear after the first character: "x.env/A" qualifies, but ".env/A" does
        // not, because indexOf returns 0 there.
        return name != null && (name.startsWith("env/") || name.indexOf(".env/") > 0);
    }

    /**
     * Expects a name that isPropertyEnvironmentVariable accepted, and returns null otherwise. The
     * split happens at the first ".env/", so "a.env/b.env/c" gives "b.env/c".
     */
    protected String getPropertyEnvironmentVariableName(String name) {
        String envVarName = null;
        if (name.startsWith("env/")) {
            envVarName = name.substring("env/".length());
        }
        else if (name.indexOf(".env/") > 0) {
            envVarName = name.substring(name.indexOf(".env/") + ".env/".length());
        }
        return envVarName;
    }


    /**
     * The agent receives the full expression. A reply equal to the input counts as unresolved and
     * gives null, while a null reply for a changed result is turned into "".
     */
    protected String resolveAgentProperty(String string) {
        String result = null;

        Agent agent = getCurrentAgent();
        if (agent != null)   {
            String agentResult = agent.resolve(string);
            if (!StringUtils.equals(agentResult, string)) {
                result = agentResult;
                if (result == null) result = "";
            }
        }

        return result;
    }

    /**
     * Returns null when there is no agent or it lacks the property; a property that exists with a
     * null value also gives null.
     */
    protected String getAgentPropertyValue(String propName) {
        String result = null;

        Agent agent = getCurrentAgent();
        if (agent != null)   {
            PropertyValue propValue = agent.getPropertyValue(propName);
            if (propValue != null) {
                result = propValue.getValue();
            }
        }

        return result;
    }

    /**
     * Returns the agent of the current thread, or null if there is none.
     */
    protected Agent getCurrentAgent() {
        Agent result = null;
        result = AgentHelper.getCurrent();
        return result;
    }


    /**
     * Assumes the expression contains a colon and ends with a single closing character. For
     * example "${agent?:x}" gives "x", and "${?:x}" also gives "x".
     */
    protected String getPropertyNameFromExpression(String expression) {
        String result = expression.substring(expression.indexOf(":") + 1, expression.length()-1);
        return result;
    }

    /**
     * Resolves the property name, using the current thread's context objects (build life, build request, workflow, etc.)
     */
    protected String resolveProperty(String propName) {
        if (propName == null) return null;

        // Trimming lets " name " match "name"; the later resolvers trim again, which changes
        // nothing after this step.
        propName = propName.trim();
        if (propName.length() == 0) return null;

        String result = null;

        // Sources are tried from most to least specific: thread context, step, job, build request,
        // workflow, build life, originating request, project-environment, project, environment,
        // server. The first non-null value wins, and "" counts as found, so a property set to
        // empty in an earlier source hides any value in a later one.
        result = resolveContextProperty(propName);

        if (result == null) {
            result = resolveStepProperty(propName);
        }

        if (result == null) {
            result = resolveJobProperty(propName);
        }

        if (result == null) {
            result = resolveBuildRequestProperty(propName);
        }

        if (result == null) {
            result = resolveWorkflowProperty(propName);
        }

        if (result == null) {
            result = resolveBuildLifeProperty(propName);
        }

        if (result == null) {
            result = resolveOriginatingRequestProperty(propName);
        }

        if (result == null) {
            result = resolveProjectEnvProperty(propName);
        }

        if (result == null) {
            result = resolveProjectProperty(propName);
        }

        if (result == null) {
            result = resolveEnvironmentProperty(propName);
        }

        if (result == null) {
            result = resolveServerProperty(propName);
        }

        return result;
    }

    private String resolveContextProperty(String propName) {
        LookupContext context = LookupContext.getCurrent();
        if (context == null) return null;

        String result = null;

        // check the values this thread locally
        if (context.containsValue(propName)) {
            // A key present with a null value resolves to "", while a non-String value is ignored
            // and the lookup falls through to the context's own property values.
            Object contextValue = context.getValue(propName);
            if (contextValue == null) {
                result = "";
            }
            else if (contextValue instanceof String) {
                result = (String) contextValue;
            }
        }

        if (result == null) {
            // The context is also a PropertyValueHolder, so its stored property values are checked
            // after its plain values.
            result = resolvePropertyValueHolderProperty(context, propName);
        }

        return result;
    }

    private String resolveStepProperty(String propName) {
        propName = propName.trim();

        StepTrace currentStepTrace = getCurrentStepTrace();
        String result = null;
        // The hasPropertyValue check separates "not set" (null, keep searching) from "set to null"
        // (turned into "", stop searching).
        if (currentStepTrace != null && currentStepTrace.hasPropertyValue(propName)) {
            result = currentStepTrace.getProperty(propName);
            if (result == null) {
                result = "";
            }
        }
        return result;
    }


    private String resolveBuildRequestProperty(String propName) {
        BuildRequest currentRequest = BuildRequestLookup.getCurrent();

        propName = propName.trim();

        // With no current request the helper receives null and returns null, so resolution moves
        // to the next source.
        return resolvePropertyValueHolderProperty(currentRequest, propName);
    }

    /**
     * Resolve a workflow property
     */
    private String resolveWorkflowProperty(String propName) {
        String result = null;

        if (propName != null) {

            Workflow workflow = WorkflowLookup.getCurrent();
            if (workflow != null) {

                propName = propName.trim();
                WorkflowProperty[] properties = workflow.getPropertyArray();
                if (properties != null) {
                    for (WorkflowProperty property : properties) {
                        // The loop does not stop at a match, so if several workflow properties
                        // share a name, the last one in the array decides the result.
                        if (propName.equals(property.getName())) {
                            PropertyValue propValue = property.getPropertyValue();
                            if (propValue != null) {
                                result = propValue.getValue();
                            }
                            if (result == null) {
                                result = "";
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the build request that started the build life's originating workflow; this is tried
     * only after the build life's own properties.
     */
    private String resolveOriginatingRequestProperty(String propName) {
        String result = null;
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            WorkflowCase originatingCase = buildLife.getOriginatingWorkflow();
            propName = propName.trim();
            if (originatingCase != null) {
                BuildRequest request = originatingCase.getRequest();
                result = resolvePropertyValueHolderProperty(request, propName);
            }
        }
        return result;
    }


    private String resolveBuildLifeProperty(String propName) {
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        propName = propName.trim();
        return resolvePropertyValueHolderProperty(buildLife, propName);
    }


    private String resolveJobProperty(String propName) {
        String result = null;
        JobTrace currentJobTrace = JobTraceLookup.getCurrent();

        propName = propName.trim();
        // As with step traces, an existing property with a null value resolves to "" rather than
        // continuing the search.
        if (currentJobTrace != null && currentJobTrace.hasProperty(propName)) {
            result = currentJobTrace.getProperty(propName);
            if (result == null) {
                result = "";
            }
        }

        return result;
    }

    private String resolveProjectProperty(String propName) {
        String result = null;

        Project project = ProjectLookup.getCurrent();
        if (project != null) {
            // A plain project property is looked up first, and a group entry found below replaces
            // it.
            result = resolvePropertyHolderProperty(project, propName);

            // A name such as "db/url" is split at the first slash into group "db" and property
            // "url"; "a/b/c" gives group "a" and property "b/c". Only groups of type "project" are
            // searched, and if several groups match, the last one wins.
            if (propName.contains("/")) {
                int sep = propName.indexOf("/");
                String groupName = propName.substring(0, sep);
                String prop = propName.substring(sep + 1);
                for (PropertyValueGroup pvg : project.getPropertyValueGroupsWithType("project")) {
                    if (groupName.equals(pvg.getName()) && pvg.hasPropertyValue(prop)) {
                        result = pvg.getPropertyValue(prop).getValue();
                    }
                }
            }
        }

        return result;
    }

    private String resolveEnvironmentProperty(String propName) {
        String result = null;

        ServerGroup environment = EnvironmentLookup.getCurrent();
        if (environment != null) {
            // The current environment (a ServerGroup) is searched as a property-value holder, so a
            // property set to null resolves to "".
            result = resolvePropertyValueHolderProperty(environment, propName);
        }

        return result;
    }

    private String resolveProjectEnvProperty(String propName) {
        String result = null;
        ProjectEnvironmentProperty prop = null;

        Project project = ProjectLookup.getCurrent();
        ServerGroup serverGroup = EnvironmentLookup.getCurrent();
        // A project-environment value needs both a current project and a current environment.
        // Persistence failures are rethrown unchecked, so evaluation stops instead of moving on to
        // later sources.
        if (project != null && serverGroup != null) {
            try {
                prop = ProjectEnvironmentPropertyFactory.getInstance().restoreForProjectAndServerGroup(
                        project, serverGroup, propName.trim());
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }
        }

        if (prop != null) {
            result = prop.getValue();
            if (result == null) {
                result = "";
            }
        }

        return result;
    }

    private String resolveServerProperty(String propName) {
        String result = null;

        ServerSettings settings = null;
        try {
            // Server settings are restored on every lookup that reaches this last source; a
            // persistence failure aborts the evaluation.
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        if (settings != null) {
            result = resolvePropertyHolderProperty(settings, propName);
        }

        return result;
    }

    /**
     * Unlike resolvePropertyValueHolderProperty, a null Property object here gives null, so the
     * search continues, while a Property with a null value gives "".
     */
    private String resolvePropertyHolderProperty(PropertyHolder<?> propHolder, String propName) {
        String result = null;

        if (propHolder != null && propHolder.hasProperty(propName)) {
            @SuppressWarnings("unchecked")
            Property property = propHolder.getProperty(propName);
            if (property != null) {
                result = property.getValue();
                if (result == null) {
                    result = "";
                }
            }
        }

        return result;
    }

    /**
     * Any name that hasPropertyValue reports as present resolves to a non-null string: a missing
     * PropertyValue or a null value both become "".
     */
    private String resolvePropertyValueHolderProperty(PropertyValueHolder<?> propHolder, String propName) {
        String result = null;

        if (propHolder != null && propHolder.hasPropertyValue(propName)) {
            @SuppressWarnings("unchecked")
            PropertyValue propValue = propHolder.getPropertyValue(propName);
            if (propValue != null) {
                result = propValue.getValue();
            }
            if (result == null) {
                result = "";
            }
        }

        return result;
    }

    private StepTrace getCurrentStepTrace() {
        // The step executor's current step is preferred; the current job's last step trace is used
        // only when there is none.
        StepTrace currentStepTrace = null;
        if (currentStepTrace == null) {
            StepExecutor se = StepExecutor.getCurrent();
            if (se != null) {
                Step s = se.getCurrentStep();
                if (s != null) {
                    currentStepTrace = s.getStepTrace();
                }
            }
        }

        if (currentStepTrace == null) {
            // we didn't have a current step, but what about a current job?
            JobTrace currentJobTrace = JobTraceLookup.getCurrent();
            if (currentJobTrace != null) {
                StepTrace[] stepTraces = currentJobTrace.getStepTraceArray();
                if (stepTraces != null && stepTraces.length > 0) {
                    // use the last step, which is probably the "current" one
                    currentStepTrace = stepTraces[stepTraces.length - 1];
                }
            }
        }
        return currentStepTrace;
    }

    /**
     * @return names and values for all properties for current context
     */
    protected Map<String, String> getAllPropertyValues() {
        // One map is built per source in the same priority order as resolveProperty, except that
        // thread-context values are not included.
        List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();

        this.<String, String>createHashMap();

        LookupContext.getCurrent();

        // step first
        StepTrace currentStepTrace = getCurrentStepTrace();
        if (currentStepTrace != null) {
            // Each source gets its own map, so a name repeated within one source overwrites only
            // inside that map before the maps are merged.
            Map<String, String> stepProperties = this.<String, String>createHashMap();

            for (Map.Entry<String, PropertyValue> entry :
                currentStepTrace.getPropertyValueMap().entrySet()) {
                stepProperties.put(entry.getKey(), entry.getValue().getValue());
            }
            resultList.add(stepProperties);
        }

        JobTrace currentJobTrace = JobTraceLookup.getCurrent();
        if (currentJobTrace != null) {
            Map<String, String> jobProperties = this.<String, String>createHashMap();
            for (NameValuePair nvp : currentJobTrace.getProperties()) {
                jobProperties.put(nvp.getName(), nvp.getValue());
            }

            resultList.add(jobProperties);
        }

        BuildRequest currentRequest = BuildRequestLookup.getCurrent();
        if (currentRequest != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            for (String propertyName : currentRequest.getPropertyNames()) {
                requestProperties.put(propertyName,
                    currentRequest.getPropertyValue(propertyName).getValue());
            }
            resultList.add(requestProperties);
        }

        Workflow workflow = WorkflowLookup.getCurrent();
        if (workflow != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            WorkflowProperty[] properties = workflow.getPropertyArray();
            for (WorkflowProperty property : properties) {
                // Workflow property values are copied directly, so a null property value is stored
                // as a null entry.
                requestProperties.put(property.getName(), property.getPropertyValue().getValue());
            }
            resultList.add(requestProperties);
        }

        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            for (String propertyName : buildLife.getPropertyNames()) {
                requestProperties.put(propertyName,
                    buildLife.getPropertyValue(propertyName).getValue());
            }
            resultList.add(requestProperties);
        }

        if (buildLife != null) {
            WorkflowCase originatingCase = buildLife.getOriginatingWorkflow();
            if (originatingCase != null) {
                BuildRequest request = originatingCase.getRequest();
                Map<String, String> requestProperties = this.<String, String>createHashMap();
                for (String propertyName : request.getPropertyNames()) {
                    requestProperties.put(propertyName,
                        request.getPropertyValue(propertyName).getValue());
                }
                resultList.add(requestProperties);
            }
        }

        Project project = ProjectLookup.getCurrent();
        ServerGroup environment = EnvironmentLookup.getCurrent();
        if (project != null && environment != null) {
            // All project-environment properties for the current project and environment pair are
            // loaded at once, rather than looked up by name.
            Map<String, String> requestProperties = this.<String, String>createHashMap();

            try {
                ProjectEnvironmentPropertyFactory pepFactory = ProjectEnvironmentPropertyFactory.getInstance();
                ProjectEnvironmentProperty[] peps = pepFactory.restoreAllForProjectAndServerGroup(project, environment);
                for (ProjectEnvironmentProperty pep : peps) {
                    requestProperties.put(pep.getName(), pep.getValue());
                }
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e);
            }

            resultList.add(requestProperties);
        }

        if (project != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            for (ProjectProperty prop : project.getPropertyList()) {
                requestProperties.put(prop.getName(), prop.getValue());
            }
            for (PropertyValueGroup pvg : project.getPropertyValueGroupsWithType("project")) {
                for (Map.Entry<String, PropertyValue> propEntry : pvg.getPropertyMap().entrySet()) {
                    // Group properties are keyed "group/name", the same form
                    // resolveProjectProperty splits, e.g. group "db" and property "url" give
                    // "db/url". They go into the same map after plain project properties, so they
                    // overwrite a plain property with that exact name.
                    String fullyQualifiedName = pvg.getName() + "/" + propEntry.getKey();
                    requestProperties.put(fullyQualifiedName, propEntry.getValue().getValue());
                }
            }
            resultList.add(requestProperties);
        }

        if (environment != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            // Environment values are read through each entry's PropertyInformation wrapper.
            for (Map.Entry<String, PropertyInformation> propEntry : environment.getPropertyMap().entrySet()) {
                requestProperties.put(propEntry.getKey(), propEntry.getValue().getPropertyValue().getValue());
            }

            resultList.add(requestProperties);
        }

        ServerSettings settings = null;
        try {
            // Server settings are the lowest-priority source and, as in resolveServerProperty, a
            // persistence failure propagates as an unchecked exception.
            settings = ServerSettingsFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        if (settings != null) {
            Map<String, String> requestProperties = this.<String, String>createHashMap();
            for (Property prop : settings.getPropertyArray()) {
                requestProperties.put(prop.getName(), prop.getValue());
            }
            resultList.add(requestProperties);
        }

        // the list is applied in reverse, so maps earlier in the list override
        // values of the same name in later maps.  The result map is access-ordered.
        Map<String, String> result = new LinkedHashMap<String, String>(16, 0.75f, true);
        // Worked example: if the step sets X=1 and server settings set X=9, the server map is put
        // first and the step map last, so X ends as 1. Re-putting an existing key counts as an
        // access, so an overridden name moves to where the winning map inserted it.
        ListIterator<Map<String, String>> itr = resultList.listIterator(resultList.size());
        while (itr.hasPrevious()) {
            result.putAll(itr.previous());
        }

        return result;
    }

    /**
     * Per-source maps are plain HashMaps, so their entry order is unspecified; only the merged
     * result has a defined order.
     */
    private <K,V> Map<K, V> createHashMap() {
      return new HashMap<K, V>();
    }
}
