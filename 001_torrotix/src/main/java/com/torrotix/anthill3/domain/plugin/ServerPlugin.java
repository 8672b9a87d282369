package com.torrotix.anthill3.domain.plugin;

import com.torrotix.anthill3.domain.property.PropertyValue;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.commons.util.IO;
import com.torrotix.devilfish.services.var.VarService;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;

public class ServerPlugin extends Plugin {
    private static final long serialVersionUID = -5728607374839086802L;
    private static final Logger log = Logger.getLogger(ServerPlugin.class);
    public static final String SERVER_PLUGIN_PROPERTY_GROUP_TYPE = "server-plugin";
    public static final String METHOD_NAME_ACTIVATE = "activate";
    public static final String METHOD_NAME_DEACTIVATE = "deactivate";
    public static final String ACVTIVE_PROPERTY_NAME = "active";

    public ServerPlugin() {
        super();
    }

    /**
     * Used by <code>Persistent</code>
     */
    protected ServerPlugin(boolean isNew) {
        super(isNew);
    }

    /**
     * Returns the first "server-plugin" group, or null when there is none.
     */
    public PluginPropertyDefinitionGroup getServerPluginPropertyDefinitionGroup() {
        PluginPropertyDefinitionGroup result = null;
        for (PluginPropertyDefinitionGroup group : getPropertyDefinitionGroups()) {
            if (SERVER_PLUGIN_PROPERTY_GROUP_TYPE.equals(group.getGroupType())) {
                result = group;
                break;
            }
        }
        return result;
    }

    @Override
    public void runPropertyValueGroupMethod(PropertyValueGroup propertyValueGroup, String method) throws PropertyValueGroupMethodException {
        final Plugin plugin = propertyValueGroup.getPlugin();
        // Stays false for any method other than "activate", and when no activate step type exists.
        boolean setActive = false; // if running and failing to find the specific named script, we shouldn't active the property

        // find the current step type to run
        //
        Set<StepType> stepTypes = plugin.getStepTypes();
        StepType runStepType = null;
        for (StepType stepType : stepTypes) {
            final String stepTypeName = stepType.getName().toLowerCase();

            if (stepTypeName.contains(METHOD_NAME_ACTIVATE) && !stepTypeName.contains(METHOD_NAME_DEACTIVATE)
                    && method.equals(METHOD_NAME_ACTIVATE)) {
                runStepType = stepType;
                setActive = true;
            }
            else if (stepTypeName.contains(METHOD_NAME_DEACTIVATE) && method.equals(METHOD_NAME_DEACTIVATE)) {
                runStepType = stepType;
                setActive = false;
            }
        }

        // if a step type matching the method was found, run its script
        //
        if (runStepType != null) {
            // The plugin zip is <plugin.dir>/<id>_<version>.zip, unpacked into
            // <id>_<version>.cache. Example: id p, version 2 gives p_2.zip and p_2.cache.
            final String pluginDirPath = VarService.getInstance().getVarValue("anthill3/plugin.dir");
            final String pluginFileName = plugin.getPluginId()+"_"+plugin.getPluginVersion();
            final String pluginOutFileName = pluginFileName+".cache";
            final File pluginFile = new File(pluginDirPath, pluginFileName+".zip");
            final File pluginDirCache = new File(pluginDirPath, pluginOutFileName);
            // mkdirs also returns false when the directory already exists, so this warning appears
            // on every reuse of the cache.
            if (!pluginDirCache.mkdirs()) {
                log.warn("Failed to create directory " + pluginDirCache.getPath());
            }

            try {
                // An unzip failure reaches the caller; no script is run and the active property is
                // left as it was.
                IO.unzip(pluginFile, pluginDirCache);
            }
            catch (IOException e) {
                throw new PropertyValueGroupMethodException(e);
            }

            // The step type's description holds the script path relative to the cache directory.
            File scriptFile = new File(pluginDirCache, runStepType.getDescription());
            // The group's properties become variables visible to the script.
            GroovyShell shell = new GroovyShell(new Binding(propertyValueGroup.getPropertyMap()));
            try {
                // The script's result is not used. Compile and read errors reach the caller, and the
                // active property is left as it was.
                shell.evaluate(scriptFile);
            }
            catch (CompilationFailedException e) {
                throw new PropertyValueGroupMethodException(e);
            }
            catch (IOException e) {
                throw new PropertyValueGroupMethodException(e);
            }
        }

        // set the active property once the script has run
        //
        propertyValueGroup.setPropertyValue("active", new PropertyValue(Boolean.toString(setActive),false));
    }

    @Override
    public String toString() {
        return "Server Plugin:" + name + " - " + description;
    }
}
