/*
 * Runs a plugin step type's script on the step's agent. perform first nulls the step trace's old
 * properties. It then walks the step type's property definitions through collectStepTraceProps,
 * which recurses into referenced property value groups under slash-joined names, and fills the
 * trace properties, the set of secure names and the properties passed in the environment. It
 * validates the config, builds a RunPluginScriptCommand from the plugin's identity, working
 * directory, resolved arguments and environment, and hands it to the executor. The built command
 * is kept in a field so that abort0 can abort it while it runs.
 */
package com.torrotix.anthill3.step.steptype;

import com.torrotix.anthill3.command.plugin.RunPluginScriptCommandBuilder;
import com.torrotix.anthill3.command.workdir.PathBuilder;
import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.Plugin;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinitionGroup;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfigValidator;
import com.torrotix.anthill3.domain.property.PropertyDefinition;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.property.PropertyValueGroupFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.ServerSettingsLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.command.plugin.PluginArgument;
import com.torrotix.command.plugin.RunPluginScriptCommand;
import com.torrotix.command.shell.ShellCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Step performer that runs a plugin step type script on the agent.
 */
public class StepTypeStep
    extends Step {

    private static Logger log = Logger.getLogger(StepTypeStep.class);

    private StepTypeStepConfig config = null;

    /**
     * Assigned in perform right after the command is built. Until then it is null, so an abort
     * that comes earlier only runs the superclass abort.
     */
    private Command command = null;

    public StepTypeStep(StepTypeStepConfig config) {
        this.config = config;
    }


    /**
     * @see com.torrotix.anthill3.step.Step#abort0()
     */
    protected void abort0() {
        // Failures from command.abort are logged and not rethrown, so super.abort0 still runs.
        try {
            if (command != null) {
                command.abort();
            }
        }
        catch (Exception e) {
            log.error("Error aborting Run Script Step", e);
        }
        super.abort0();
    }
    
    
    /**
     * @see com.torrotix.anthill3.step.Step#perform()
     */
    @SuppressWarnings("unused")
    public void perform()
        throws CommandException {
        StepType type = config.getType();

        Agent agent = getAgent();
        // Checked up front because the server URL lookup and the executor both use the agent.
        if (agent == null) {
            throw new CommandException("Step '" + config.getName() + "' requires a agent.");
        }


        // Clear stale step trace properties
        for (String name : getStepTrace().getPropertyNames()) {
            getStepTrace().setPropertyValue(name, null);
        }

        Map<String, Object> stepTraceProps = new HashMap<String, Object>();
        Set<String> securePropNames = new HashSet<String>();
        Map<String, PropertyValue> envMap = new HashMap<String, PropertyValue>();
        try {
            // A NumberFormatException comes from a property value group reference that is not a
            // numeric id. It and persistence failures are wrapped so the step fails as a
            // CommandException.
            collectStepTraceProps(stepTraceProps, securePropNames, envMap);
        }
        catch (NumberFormatException e) {
            throw new CommandException(e);
        }
        catch (PersistenceException e) {
            throw new CommandException(e);
        }
        for (Map.Entry<String, Object> entry : stepTraceProps.entrySet()) {
            // The cast holds because collectStepTraceProps only puts Strings into this map.
            String value = (String) entry.getValue();
            boolean isSecure = securePropNames.contains(entry.getKey());
            getStepTrace().setPropertyValue(entry.getKey(), value, isSecure);
        }


        // Validate the step config properties
        StepTypeStepConfigValidator validator = new StepTypeStepConfigValidator();
        // Validation runs after the trace properties are written, so a step that fails validation
        // still shows the values it was given.
        Map<String, String> validationErrorMessages = validator.validate(this.config);
        if (!validationErrorMessages.isEmpty()) {
            // With two errors the message reads like "Step did not validate: [a:msg1][b:msg2]".
            StringBuffer message = new StringBuffer("Step did not validate: ");
            for (Map.Entry<String, String> entry : validationErrorMessages.entrySet()) {
                message.append("[" + entry.getKey() + ":" + entry.getValue() + "]");
            }
            throw new CommandException(message.toString());
        }

        // Determine the working directory
        Path workDirPath = WorkDirPath.getPath();
        if (config.getWorkDirOffset() != null) {
            // The configured offset is applied to the default working directory path.
            workDirPath = PathBuilder.buildDirPath(workDirPath, config.getWorkDirOffset());
        }

        // Before we create the command, get the secure values
        Set<String> redactValues = ParameterResolver.getSecurePropertyValues();

        Plugin plugin = type.getPlugin();
        RunPluginScriptCommandBuilder cmdBuilder = new RunPluginScriptCommandBuilder();
        // The secure values read just above are passed to the builder before any resolved value
        // reaches the command.
        RunPluginScriptCommand rpsc = cmdBuilder.buildCommand(redactValues);
        // Stored before the command is configured and run, so abort0 can reach it during
        // execution.
        command = rpsc;

        rpsc.setServerAddress(getAgentPreferedServerUrl());
        rpsc.setPluginId(plugin.getPluginId());
        rpsc.setPluginVersion(plugin.getPluginVersion().longValue());
        
        // get hash for plugin
        rpsc.setPluginHash(plugin.getPluginHash());
        rpsc.setWorkDir(workDirPath);
        // Arguments and environment arguments are resolved, then any references that stay
        // unresolved are stripped.
        rpsc.setCommandArgs(resolveAndStripArgParameters(type.getCommandArgs()));
        rpsc.setEnvArgs(resolveAndStripParameters(type.getEnvArgs()));

        // Step type properties marked pass-in-env are added first, each with its own secure flag.
        // The step config's own variables follow.
        addStepTypePropertiesToEnvironment(rpsc, envMap);
        addStepConfigEnvironmentProperties(rpsc);
        

        // Runs the command on the agent under the step type's name.
        getExecutor().execute(command, type.getName(), getAgent());
    }


    /**
     * Uses the agent's preferred server only when one is set and active. Otherwise it falls back
     * to the agent external URL from the server settings.
     */
    protected String getAgentPreferedServerUrl() {
        Agent agent = getAgent();
        if ((agent.getPreferredServer() != null) && agent.getPreferredServer().isActive()) {
            return agent.getPreferredServer().getAddress();
        }
        else {
            String serverUrl = ServerSettingsLookup.getCurrent().getAgentExternalUrl();
            return serverUrl;
        }
    }

    /**
     * Each configured variable value is resolved and stripped. This two-argument call passes no
     * secure flag.
     */
    protected void addStepConfigEnvironmentProperties(RunPluginScriptCommand shellCommand) {
        NameValuePair[] env = config.getEnvironmentVariableArray();
        for (NameValuePair element : env) {
            shellCommand.addEnvironmentVariable(element.getName(),
                    resolveAndStripParameters(element.getValue()));
        }
    }

    /**
     * @param shellCommand
     */
    protected void addStepTypePropertiesToEnvironment(ShellCommand shellCommand, Map<String, PropertyValue> envMap) {
        // Values here are resolved but not stripped, and each keeps the secure flag of its
        // PropertyValue.
        for (Map.Entry<String, PropertyValue> entry : envMap.entrySet()) {
            String pname = entry.getKey();
            PropertyValue pvalue = entry.getValue();

            String resolvedValue = resolveParameters(pvalue.getValue());
            shellCommand.addEnvironmentVariable(pname, resolvedValue, pvalue.isSecure());
        }
    }

    /**
     * Top-level walk over the step type's definitions. A definition whose config value is null or
     * empty adds nothing. A dynamic group value is resolved and matched by name against the groups
     * for its definition group, and the walk recurses into the match. A group reference is parsed
     * as a numeric id and restored. Any other value is recorded under its bare name.
     */
    protected void collectStepTraceProps(Map<String, Object> stepTraceProps, Set<String> securePropnames, Map<String, PropertyValue> envMap)
            throws NumberFormatException, PersistenceException {
        for (PluginPropertyDefinition def : this.config.getType().getPropertyDefinitions()) {
            String shortName = def.getName();
            // At this level the full name equals the short name. Nested levels prefix it with the
            // namespace.
            String fullName = def.getName();

            boolean isSecure = def.getType().isSecure();
            boolean isPVGRef = def.getType().equals(PropertyDefinition.TYPE.PROPERTY_VALUE_GROUP);
            String value = this.config.getStepPropertyValue(shortName);
            // The PropertyValue object goes to the environment map, while the string read above
            // goes to the trace.
            PropertyValue pValue = this.config.getStepPropertyValueGroup().getPropertyValue(shortName);

            if (StringUtils.isNotEmpty(value)) {
                if (def.getType().equals(PropertyDefinition.TYPE.DYN_PROPERTY_VALUE_GROUP)) {
                    String propertyGroupType = def.getValueGroupType();
                    // try to resolve the value for parameters. If the value has a parameter then we resolve
                    // it here otherwise the resolution doesn't do any harm as it will return the original
                    // value.
                    String resolvedValue = resolveParameters(value);
                    // The definition group is looked up on the plugin that owns this definition,
                    // by the definition's value group type.
                    PluginPropertyDefinitionGroup propDefGroup = def.getOwner().getPlugin().getPropertyDefinitionGroup(propertyGroupType);

                    if (propDefGroup == null) {
                        throw new RuntimeException("Property definition group named '" + propertyGroupType +
                                                       "' for dynamic property value group property named '" + shortName +
                                                       "' not found.");
                    }
                    PropertyValueGroup[] pvgs = PropertyValueGroupFactory.getInstance().restoreAllForPropertyDefinitionGroup(propDefGroup);
                    for (PropertyValueGroup testPvg : pvgs) {
                        // Only the first group whose name equals the resolved value is used. If
                        // none matches, nothing is recorded for this property.
                        if (resolvedValue.equals(testPvg.getName())) {
                            collectStepTraceProps(stepTraceProps, securePropnames, fullName, testPvg, envMap);
                            break;
                        }
                    }
                }
                else {
                    if (isPVGRef) {
                        // Long.valueOf throws NumberFormatException for a value that is not
                        // numeric. perform turns that into a CommandException.
                        PropertyValueGroup pvg = PropertyValueGroupFactory.getInstance().restore(Long.valueOf(value));
                        collectStepTraceProps(stepTraceProps, securePropnames, fullName, pvg, envMap);
                    }
                    else {
                        if (isSecure) {
                            securePropnames.add(fullName);
                        }
                        if (def.isPassInEnv()) {
                            envMap.put(fullName, pValue);
                        }
    
                        stepTraceProps.put(fullName, value);
                    }
                }
            }
        }
    }

    
    /**
     * Nested walk. It first records the group's own name under the namespace, then each of the
     * group's properties under "namespace/shortName". For example, namespace "repo" with a group
     * named "main" holding url=x gives repo=main and repo/url=x. A group reference inside it, such
     * as "auth", nests further as repo/auth/... .
     */
    void collectStepTraceProps(Map<String, Object> stepTraceProps, Set<String> securePropnames, String nameSpace, PropertyValueGroup pvg, Map<String, PropertyValue> envMap) throws NumberFormatException, PersistenceException {
        if (StringUtils.isNotEmpty(pvg.getName()) && StringUtils.isNotEmpty(nameSpace)) {
            stepTraceProps.put(nameSpace, pvg.getName());
        }

        for (PluginPropertyDefinition def : pvg.getPropertyDefinitionGroup().getPropertyDefinitions()) {
            String shortName = def.getName();
            // A null namespace leaves the short name unprefixed.
            String fullName = (nameSpace != null) ? nameSpace + "/" + shortName : shortName;

            boolean isSecure = def.getType().isSecure();
            boolean isPVGRef = def.getType().equals(PropertyDefinition.TYPE.PROPERTY_VALUE_GROUP);
            PropertyValue pValue = pvg.getPropertyValue(shortName);

            // Unlike the top-level walk, only a missing value or a null value is skipped here, so
            // an empty string is still recorded.
            if ((pValue != null) && (pValue.getValue() != null)) {
                String value  = pValue.getValue();

                if (def.getType().equals(PropertyDefinition.TYPE.DYN_PROPERTY_VALUE_GROUP)) {
                    String propertyGroupType = def.getValueGroupType();
                    // try to resolve the value for parameters. If the value has a parameter then we resolve
                    // it here otherwise the resolution doesn't do any harm as it will return the original
                    // value.
                    String resolvedValue = resolveParameters(value);
                    PluginPropertyDefinitionGroup propDefGroup = def.getOwner().getPlugin().getPropertyDefinitionGroup(propertyGroupType);

                    if (propDefGroup == null) {
                        throw new RuntimeException("Property definition group named '" + propertyGroupType +
                                                       "' for dynamic property value group property named '" + shortName +
                                                       "' not found.");
                    }
                    PropertyValueGroup[] pvgs = PropertyValueGroupFactory.getInstance().restoreAllForPropertyDefinitionGroup(propDefGroup);
                    for (PropertyValueGroup testPvg : pvgs) {
                        if (resolvedValue.equals(testPvg.getName())) {
                            collectStepTraceProps(stepTraceProps, securePropnames, fullName, testPvg, envMap);
                            break;
                        }
                    }
                }
                else {
                    if (isPVGRef) {
                        // The restored group is walked with this property's full name as its
                        // namespace.
                        PropertyValueGroup pvg2 = PropertyValueGroupFactory.getInstance().restore(Long.valueOf(value));
                        collectStepTraceProps(stepTraceProps, securePropnames, fullName, pvg2, envMap);
                    }
                    else {
                        if (isSecure) {
                            securePropnames.add(fullName);
                        }
                        if (def.isPassInEnv()) {
                            envMap.put(fullName, pValue);
                        }

                        // Recorded under the namespaced name, so equal short names in different
                        // groups do not collide.
                        stepTraceProps.put(fullName, value);
                    }
                }
            }
        }
    }


    /**
     * Resolve any properties in the string into their defined values.
     * @param value The string to resolve.
     * @return The resolved string.
     */
    protected String resolveParameters(String value) {
        return ParameterResolver.resolve(value);
    }


    /**
     * Resolve all properties in the string into their defined values then strip out all unresolved properties.
     * @param value The string to resolve and strip.
     * @return The resolved string with any unresolved properties removed.
     */
    protected String resolveAndStripParameters(String value) {
        // Resolution runs first, so stripping only removes references that could not be resolved.
        return ParameterResolver.stripParameters(resolveParameters(value));
    }


    /**
     * Resolve all properties in the arguments, then strip all the unresolved ones out.
     * @param args The arguments to resolve and strip.
     * @return The arguments with resolved parameters and props unreolvable removed.
     */
    protected List<PluginArgument> resolveAndStripArgParameters(List<PluginArgument> args) {
        // Builds new PluginArgument objects in the same order and keeps each argument's type. The
        // input list is not modified.
        List<PluginArgument> result = new ArrayList<PluginArgument>();

        for (PluginArgument arg : args) {
            result.add(new PluginArgument(arg.getType(), resolveAndStripParameters(arg.getValue())));
        }

        return result;
    }

    /**
     * Resolve all properties in the arguments, then strip all the unresolved ones out.
     * @param args The arguments to resolve and strip.
     * @return The arguments with resolved parameters and props unreolvable removed.
     */
    protected Map<String, PluginArgument> resolveAndStripParameters(Map<String, PluginArgument> args) {
        // Keys are kept, and each value is rebuilt with its type and its resolved, stripped value.
        Map<String, PluginArgument> result = new HashMap<String, PluginArgument>();

        for (Map.Entry<String, PluginArgument> arg : args.entrySet()) {
            PluginArgument value = arg.getValue();
            result.put(arg.getKey(),
                new PluginArgument(value.getType(), resolveAndStripParameters(value.getValue())));
        }

        return result;
    }

}
