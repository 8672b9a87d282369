package com.torrotix.anthill3.domain.repository.plugin;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.buildrequest.RequestSourceEnum;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.plugin.PluginPropertyDefinition;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.profile.BuildProfileFactory;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.repository.RepositoryTrigger;
import com.torrotix.anthill3.domain.security.SystemUserProvider;
import com.torrotix.anthill3.domain.security.UserFactorySystemUserProvider;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.SourceConfigFactory;
import com.torrotix.anthill3.domain.source.plugin.PluginSourceConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Repository trigger whose choice of source configs is made by the script in the plugin's
 * "trigger" repo property definition.
 */
@XMLSerializableElement(name = "plugin-repository-trigger")
public class PluginRepositoryTrigger
extends RepositoryTrigger<PluginRepository, PluginSourceConfig> {
    
    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(PluginRepositoryTrigger.class);

    /*
     * Services
     */
    protected transient SystemUserProvider systemUserProvider = 
        new UserFactorySystemUserProvider();
    
    
    // --- construction ------------------------------------------------------
    
    public PluginRepositoryTrigger() {
        super();
    }
    
    PluginRepositoryTrigger(boolean isNew) {
        super(isNew);
    }
    

    @Override
    public void setRepository(PluginRepository repository) {
        super.setRepository(repository);
    }
    

    // --- Trigger Implementation --------------------------------------------

    /**
     * Evaluate the plugin's trigger script and request builds for the
     * source configs it selects.
     */
    @SuppressWarnings("null")
    public void trigger(Date triggerDate, Properties properties, Object cause) {
        // An inactive trigger only logs at info level and returns.
        if (!isTriggerable()) {
            if (log.isInfoEnabled()) {
                log.info("Ignoring trigger sent to " + getName() + " because it is currently inactive");
            }
            return;
        }
        
        // Any failure, including during build submission, is logged and swallowed. Callers never
        // receive an exception from this method.
        try {
            PluginRepository repo = getRepository();

            // Script which will evaluate the specific repository;
            String triggerScript = null;
            // The scripting language of the trigger script
            String triggerScriptLang = null;

            // For each of the repo property definitions...
            for (PluginPropertyDefinition propDef : repo.getRepoPropertyValueGroup().getPropertyDefinitionGroup().getPropertyDefinitions()) {
                // If we find the trigger property definition...
                if ("trigger".equals(propDef.getName())) {
                    // Set the trigger script to be the default value, which was specified by the plugin definition
                    triggerScript = propDef.getDefaultValue();
                    // Get the scripting language of the trigger script
                    triggerScriptLang = propDef.getScriptLanguage();
                    // The first "trigger" definition wins. Its default value from the plugin
                    // definition is used as the script, not a value stored on this repository.
                    break;
                }
            }

            // With no "trigger" definition nothing is requested and nothing is logged.
            if (triggerScript != null) {
                // The request and trigger maps are checked views. A script that puts a wrong-typed
                // key or value gets a ClassCastException, which the catch around the script
                // handles.
                Set<PluginSourceConfig> availableSourceConfigSet = new HashSet<PluginSourceConfig>();

                // We'll hand the list of the source configs to be triggered 
                // to the repo trigger script. The script will add any source configs it's triggering to this set.
                Set<PluginSourceConfig> matchingSourceConfigSet = new HashSet<PluginSourceConfig>();

                // The trigger script can specify properties to be sent to the build manager
                Map<String, PropertyValue> requestPropertyMap = typedMap(
                                                       new HashMap<String, PropertyValue>(),
                                                       String.class,
                                                       PropertyValue.class);
                // Any properties which are sent to the repo trigger will be available to the trigger script
                Map<String, String> triggerPropertyMap = typedMap(
                                                       new HashMap<String, String>(),
                                                       String.class,
                                                       String.class);
                for (Object prop : properties.keySet()) {
                    // Keys are cast to String. A non-String key throws, and the outer catch logs
                    // it.
                    String name = (String)prop;
                    triggerPropertyMap.put(name, properties.getProperty(name));
                }
                
                // For each source config attached to the repo...
                SourceConfig[] configs = SourceConfigFactory.getInstance().restoreAllForRepo(repo);
                // A config becomes available only if it is not ignoring the trigger, its project
                // is active, it has a profile, the first profile's workflow is active, and it is a
                // PluginSourceConfig. Only the first profile's workflow is checked.
                for (SourceConfig config : configs) {
                    // ... unless it's specifically ignoring this trigger...
                    if (!config.isIgnoringRepositoryTrigger()) {
                        // ... and its project is active...
                        Project project = config.getProject();
                        if (project.isActive()) {
                            // ... and it has at least 1 build profile...
                            BuildProfile[] profiles = 
                                BuildProfileFactory.getInstance().restoreAllForSourceConfig(config);
                            if (profiles != null && profiles.length != 0) {
                                // ... and its workflow is active...
                                Workflow workflow = profiles[0].getWorkflow();
                                if (workflow.isActive()) {
                                    // ... and its a plugin source config...
                                    if (config instanceof PluginSourceConfig) {
                                        // Add the source config to the availableSourceConfigSet
                                        availableSourceConfigSet.add((PluginSourceConfig)config);
                                        log.debug("Added source config from project " + config.getProject().getName()+ " to available list");
                                    }
                                }
                            }
                        }
                    }
                }

                // These keys are the variable names the script sees. The script reports its choice
                // by adding configs to matchingSourceConfigSet.
                Map<String, Object> customTriggerBinding = new HashMap<String, Object>();
                customTriggerBinding.put("availableSourceConfigSet", availableSourceConfigSet);
                customTriggerBinding.put("matchingSourceConfigSet", matchingSourceConfigSet);
                customTriggerBinding.put("requestPropertyMap", requestPropertyMap);
                customTriggerBinding.put("triggerPropertyMap", triggerPropertyMap);
                customTriggerBinding.put("log", log);

                String[] customImports = {
                        "com.torrotix.anthill3.runtime.scripting.helpers",
                        "com.torrotix.anthill3.runtime.scripting" };

                // Evaluate the trigger script and store the configs to be triggered in the matchingSourceConfigSet
                try {
                    ScriptEvaluator.evaluate(triggerScript, triggerScriptLang, customTriggerBinding, customImports);
                }
                catch (Throwable t) {
                    // A script error is logged, and processing continues with whatever the script
                    // added before it failed.
                    log.error("Error executing plugin repo trigger script for repository: " + repo.getName(), t);
                }
                
                // Clearing the binding map does not clear the sets or maps it referred to, so the
                // script's results remain available.
                customTriggerBinding.clear();
                
                // If the script didn't specify any valid trigger sources...
                if (matchingSourceConfigSet.isEmpty()) {
                    log.warn("Repository trigger on " + repo.getName()
                            +" did not find any projects to trigger.");
                }
                else {
                    BuildProfile[] profiles = getTriggerableProfilesForSourceConfigs(matchingSourceConfigSet);
                    if (profiles != null && profiles.length > 0) {
                        // Create a build request for each profile that was found   
                        BuildRequest[] requests = getRequestsForProfiles(profiles, triggerDate, requestPropertyMap);
                        
                        log.debug("Repository trigger on "+repo.getName()
                                +" is triggering " + requests.length+" builds");
                        

                        // Now, submit all the generated build requests
                        BuildService.getInstance().runBuilds(requests);
                        
                        return;
                    }
                    else {
                        log.debug("Repository trigger on "+repo.getName()
                                +" is triggering 0 builds");
                        return;
                    }
                }
            }
        }
        catch (Throwable e) {
            log.error("Unable to trigger plugin repository: " + e.getMessage(), e);
        }
    }
    

    @Override
    protected Set<String> locatePathsForSourceConfig(
            PluginSourceConfig sourceConfig) {
        // This trigger chooses source configs by script, so no paths are supplied.
        return null;
    }

    @Override
    protected Set<String> locateExcludedPathsForSourceConfig(
            PluginSourceConfig sourceConfig) {
        return null;
    }

    
    /**
     * Create a build request for each profile.
     */
    protected BuildRequest[] getRequestsForProfiles(
            BuildProfile[] profiles,
            Date triggerDate,
            Map<String, PropertyValue> properties) 
    throws PersistenceException {
        // Requests are collected in a HashSet, so the returned array has no defined order.
        Set<BuildRequest> requests = new HashSet<BuildRequest>();
        for (BuildProfile profile : profiles) {
            BuildRequest request = createBuildRequest(profile);
            // Every request is marked as a source change and uses this trigger's priority. Its
            // workspace date is the trigger date.
            request.setSourceChangeFlag(true);
            request.setPriority(getPriority());
            request.setWorkspaceDate(triggerDate);
            request.logMessage("Requested by repository trigger on " + getRepository().getName());
            
            // Every property is set on every request. A null or empty map adds none.
            if (properties != null && !properties.isEmpty()) {
                for (String prop : properties.keySet()) {
                    request.setPropertyValue(prop, properties.get(prop));
                }
            }
            
            requests.add(request);
        }
        
        return requests.toArray(new BuildRequest[requests.size()]);
    }

    
    /**
     * Create the build request for the profile.
     * Override to alter how the request is created.
     */
    protected BuildRequest createBuildRequest(BuildProfile profile) throws PersistenceException {
        // The request is originated by the system user, with REPOSITORY as its source and this
        // trigger as its cause.
        return BuildRequest.createOriginatingRequest(profile, 
                systemUserProvider.getSystemUser(),
                RequestSourceEnum.REPOSITORY,
                this);
    }
    
    /**
     * Restores the transient services after deserialization.
     */
    private void readObject(java.io.ObjectInputStream in)
         throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The provider is transient and would be null after deserialization without this.
        this.systemUserProvider = new UserFactorySystemUserProvider();
    }
    
    /**
     * Wraps the map in a type-checked view.
     */
    @SuppressWarnings({"cast","unchecked"})
    private <K,V> Map<K,V> typedMap(Map<K,V> map, Class<K> keyType, Class<V> valueType){
        // Collections.checkedMap throws ClassCastException on a put with the wrong key or value
        // type.
        return (Map<K,V>)Collections.checkedMap(map, keyType, valueType);
    }
}
