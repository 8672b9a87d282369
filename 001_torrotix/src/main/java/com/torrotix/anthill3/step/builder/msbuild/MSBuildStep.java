package com.torrotix.anthill3.step.builder.msbuild;

import com.torrotix.anthill3.command.builders.msbuild.MSBuildCommandBuilder;
import com.torrotix.anthill3.domain.builder.Builder;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.runtime.scripting.properties.WorkDirPath;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.command.path.Path;
import com.torrotix.drivers.builders.msbuild.MSBuildCommand;
import com.torrotix.drivers.builders.msbuild.MSBuildVerbosity;

import java.util.LinkedList;
import java.util.List;

/**
 * Adds MSBuild (Microsoft Build Engine) support to an AnthillProcess.
 */
public class MSBuildStep extends Step {

    /**
     * SVUID
     */
    private static final long serialVersionUID = 614432971591784229L;
    
    ///
    /// Inner Class
    ///

    public static class MSBuilder extends Builder {
        ///
        /// Attributes
        ///
        
        private static final long serialVersionUID = 1L;

        /**
         * the path to the MSBuild executable to use for the build, gets configured in the step
         */
        protected String msBuildExePath = null;
        
        /**
         * the path to the MSBuild script file to use for the build script, gets configured in the step
         */
        protected String buildFilePath = null;

        /**
         * the comma seperated list of targets to run for the build, gets configured in the step
         */
        protected String targets = null;
        
        /**
         * The desired verbosity of the output, gets configured in the step
         */
        protected MSBuildVerbosity verbosity = MSBuildVerbosity.NORMAL;

        /**
         * List of string containing the properties to send to the build (like war.suffix=jtrack), gets configured in the step
         */
        protected List<String> buildParams = new LinkedList<String>();

        /**
         * List of NameValuePairs containing the properties to send to the build (like war.suffix=jtrack), gets configured in the step
         */
        protected List<NameValuePair> properties = new LinkedList<NameValuePair>();

        /**
         * The script contents to run
         */
        protected String scriptContent = null;

        ///
        /// Implementation
        ///

        /**
         * Get the msBuildExePath
         */
        public String getMSBuildExePath() {
            return this.msBuildExePath;
        }

        /**
         * Set the msBuildExePath
         */
        public void setMSBuildExePath(String msBuildExePath) {
            this.msBuildExePath = msBuildExePath;
        }

        /**
         * Get the buildFilePath
         */
        public String getBuildFilePath() {
            return this.buildFilePath;
        }

        /**
         * Set the buildFilePath
         */
        public void setBuildFilePath(String buildFilePath) {
            this.buildFilePath = buildFilePath;
        }

        /**
         * Get the targets
         */
        public String getTargets() {
            return this.targets;
        }

        /**
         * Set the targets
         */
        public void setTargets(String targets) {
            this.targets = targets;
        }

        /**
         *  returns the verbosity of the MSBuild output
         */
        public MSBuildVerbosity getVerbosity() {
            return verbosity;
        }
        
        /**
         *  sets the verbosity of the MSBuild output
         */
        public void setVerbosity(MSBuildVerbosity verbosity) {
            this.verbosity = verbosity;
        }
        
        /**
         * Add a single build parameter to include in the build.
         */
        public void addBuildParam(String buildParam) {
            if (buildParam != null) {
                // Null is skipped. Anything else is trimmed and kept, and duplicates are not
                // removed.
                buildParams.add(buildParam.trim());
            }
        }


        /**
         * Add an array of build parameter strings to include in the build.
         */
        public void addBuildParamArray(String[] buildParams) {
            if (buildParams != null) {
                for (String buildParam : buildParams) {
                    this.buildParams.add(buildParam.trim());
                }
            }
        }


        /**
         * Get the buildParams as an array.
         * @return an array of strings that contain note properties
         */
        public String[] getBuildParamArray() {
            // Returns a new array each call, in insertion order. Changing it does not change the
            // stored list.
            return buildParams.toArray(new String[buildParams.size()]);
        }


        /**
         * Add a single property name value pair to include in the build.
         */
        public void addProperty(NameValuePair envVar) {
            // Pairs with a null name are dropped. The pair object itself is stored, without
            // trimming, unlike the String overload.
            if ((envVar != null) && (envVar.getName() != null)) {
                properties.add(envVar);
            }
        }


        /**
         * Creates and adds a single property name value pair to include in the build.
         */
        public void addProperty(String name, String value) {
            if (name != null) {
              // Both name and value are trimmed, so the value must not be null.
              NameValuePair envVar = new NameValuePair(name.trim(), value.trim());
              properties.add(envVar);
            }
        }


        /**
         * Get the properties as an array.
         * @return an array of NameValuePairs that contain note properties
         */
        public NameValuePair[] getPropertyArray() {
            return properties.toArray(new NameValuePair[properties.size()]);
        }


        public void setScriptContent(String scriptContent) {
            this.scriptContent = scriptContent;
        }


        /**
         * Get the scriptContext
         * @return a String that is the entire inline script
         */
        public String getScriptContent() {
            return scriptContent;
        }
        
        @Override
        public MSBuilder duplicate() {
            // Copying is not supported. getMSBuildBuilder builds a new MSBuilder for each run
            // instead of duplicating one.
            throw new UnsupportedOperationException("#dulicate is not supported for " + MSBuilder.class.getSimpleName());
        }
    }

    ///
    /// Attributes
    ///
    
    /**
     * the path to the MSBuild executable to use for the build, gets configured in the step
     */
    protected String msBuildExePath = null;
    
    /**
     * the path to the MSBuild script file to use for the build script, gets configured in the step
     */
    protected String buildFilePath = null;

    /**
     * the comma seperated list of targets to run for the build, gets configured in the step
     */    
    protected String targets = null;
    
    /**
     * The desired verbosity of the output, gets configured in the step
     */
    protected MSBuildVerbosity verbosity = MSBuildVerbosity.NORMAL;

    /**
     * List of string containing the properties to send to the build (like war.suffix=jtrack), gets configured in the step
     */
    protected List<String> buildParams = new LinkedList<String>();

    /**
     * List of NameValuePairs containing the properties to send to the build (like war.suffix=jtrack), gets configured in the step
     */
    protected List<NameValuePair> properties = new LinkedList<NameValuePair>();

    /**
     * List of NameValuePairs containing the environment variables used by the build, gets configured in the step
     */
    protected List<NameValuePair> envVarList = new LinkedList<NameValuePair>();

    /**
     * An optional offset off of the work directory to run the MSBuild from
     */
    protected String workDirOffset = null;

    /**
     * The script contents to run
     */
    protected String scriptContent = null;

    
    ///
    /// Implementation
    ///

    /**
     * Performs the Step that this class represents.
     */
    @Override
    public void perform() throws CommandException {
        MSBuildCommandBuilder cmdBuilder = new MSBuildCommandBuilder();
        // May be null. It is passed on unchecked, unlike in the Groovy step.
        Path workDirPath = WorkDirPath.getPath();

        // The builder is rebuilt from this step's current fields on every run. Nothing the command
        // builder does to it comes back to the step.
        MSBuildCommand command = cmdBuilder.buildMSBuildCommand(getMSBuildBuilder(), workDirPath);

        // "msbuild" is the name this command runs under on the agent.
        getExecutor().execute(command, "msbuild", getAgent());
    }


    /**
     * Get the msBuildExePath
     */
    public String getMSBuildExePath() {
        return this.msBuildExePath;
    }

    /**
     * Set the msBuildExePath
     */
    public void setMSBuildExePath(String msBuildExePath) {
        this.msBuildExePath = msBuildExePath;
    }

    /**
     * Get the buildFilePath
     */
    public String getBuildFilePath() {
        return this.buildFilePath;
    }

    /**
     * Set the buildFilePath
     */
    public void setBuildFilePath(String buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    /**
     * Get the workding directory offset path offset
     */
    public String getWorkDirOffset() {
        return workDirOffset;
    }

    /**
     * Set the working directory offset path offset
     */
    public void setWorkDirOffset(String workDirOffset) {
        this.workDirOffset = workDirOffset;
    }

    /**
     * Get the targets
     */
    public String getTargets() {
        return this.targets;
    }

    /**
     * Set the targets
     */
    public void setTargets(String targets) {
        this.targets = targets;
    }

    /**
     *  returns the verbosity of the MSBuild output
     */
    public MSBuildVerbosity getVerbosity() {
        return verbosity;
    }
    
    /**
     *  sets the verbosity of the MSBuild output
     */
    public void setVerbosity(MSBuildVerbosity verbosity) {
        this.verbosity = verbosity;
    }
    
    /**
     * Add a single build parameter to include in the build.
     */
    public void addBuildParam(String buildParam) {
        if (buildParam != null) {
            // Null is ignored. Params are trimmed and kept in order, including duplicates.
            buildParams.add(buildParam.trim());
        }
    }


    /**
     * Add an array of build parameter strings to include in the build.
     */
    public void addBuildParamArray(String[] buildParams) {
        if (buildParams != null) {
            for (String buildParam : buildParams) {
                // Each element is trimmed before it is stored. A null array adds nothing.
                this.buildParams.add(buildParam.trim());
            }
        }
    }


    /**
     * Get the buildParams as an array.
     * @return an array of strings that contain note properties
     */
    public String[] getBuildParamArray() {
        // The array is sized to fit, so the caller always gets a new array and the list is
        // unchanged by edits to it.
        return buildParams.toArray(new String[buildParams.size()]);
    }


    /**
     * Add a single property name value pair to include in the build.
     */
    public void addProperty(NameValuePair envVar) {
        if ((envVar != null) && (envVar.getName() != null)) {
            // Pairs with a null name are dropped. The same object is kept, so later changes to it
            // show up here.
            properties.add(envVar);
        }
    }


    /**
     * Creates and adds a single property name value pair to include in the build.
     */
    public void addProperty(String name, String value) {
        if (name != null) {
          // Name and value are both trimmed, so the value must be non-null here.
          NameValuePair envVar = new NameValuePair(name.trim(), value.trim());
          properties.add(envVar);
        }
    }


    /**
     * Get the properties as an array.
     * @return an array of NameValuePairs that contain note properties
     */
    public NameValuePair[] getPropertyArray() {
        // Returns a new array of the stored pairs. The pairs themselves are shared, not copied.
        return properties.toArray(new NameValuePair[properties.size()]);
    }


    /**
     * Add a single environment name value pair to include in the build.
     */
    public void addEnvironmentVariable(NameValuePair envVar) {
        if ((envVar != null) && (envVar.getName() != null)) {
            // Environment variables follow the same rule as properties: a null pair or null name
            // is dropped.
            envVarList.add(envVar);
        }
    }
    
    
    /**
     * Creates and adds a single environment name value pair to include in the build.
     */
    public void addEnvironmentVariable(String name, String value) {
        if (name != null) {
            // Trims both parts, so callers must pass a non-null value.
            NameValuePair envVar = new NameValuePair(name.trim(), value.trim());
            envVarList.add(envVar);
        }
    }


    /**
     * Get the environment variables as an array.
     * @return an array of NameValuePairs that contain note environment variables
     */
    public NameValuePair[] getEnvironmentVariableArray() {
        // A new array each call, in the order the variables were added.
        return envVarList.toArray(new NameValuePair[envVarList.size()]);
    }

    
    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }


    /**
     * Get the scriptContent
     * @return a String that is the entire inline script
     */
    public String getScriptContent() {
        return scriptContent;
    }


    /**
     * Get the actual Builder used for this step. In most cases, the actual step and the actual builder
     * are tightly coupled.  In the case of MSBuild, there is a peer object that holds all of
     * the configuration information for the build builder.  You should always use this method into to 
     * get the Builder.
     */
    protected MSBuilder getMSBuildBuilder() {
        // A new peer is built on every call, so each run sees the step's current settings. Edits
        // to the returned builder never reach the step.
        MSBuilder builder = new MSBuilder();
        builder.setWorkDirOffset(getWorkDirOffset());
        builder.setMSBuildExePath(getMSBuildExePath());
        builder.setBuildFilePath(getBuildFilePath());
        builder.setTargets(getTargets());
        builder.setScriptContent(getScriptContent());
        // Copied as is, so a verbosity of null on the step becomes null on the builder too.
        builder.setVerbosity(getVerbosity());
        String[] buildParamArray = getBuildParamArray();
        for (String buildParam : buildParamArray) {
            // Goes through addBuildParam, so each param is trimmed again and nulls are skipped.
            builder.addBuildParam(buildParam);
        }

        NameValuePair[] propertyArray = getPropertyArray();
        for (NameValuePair nvp : propertyArray) {
            // Copies by name and value into new pairs. The builder gets new trimmed
            // pairs, not the step's own objects; a null value stays null.
            String value = nvp.getValue();
            builder.addProperty(new NameValuePair(nvp.getName().trim(), value == null ? null : value.trim()));
        }

        NameValuePair[] environmentVariableArray = getEnvironmentVariableArray();
        for (NameValuePair nvp : environmentVariableArray) {
            // Environment variables are copied the same way, and their insertion order is kept.
            builder.addEnvironmentVariable(nvp.getName(), nvp.getValue());
        }
        return builder;
    }
}
