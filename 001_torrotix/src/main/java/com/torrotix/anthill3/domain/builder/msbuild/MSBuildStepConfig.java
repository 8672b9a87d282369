/*
 * Holds the settings of one MSBuild step: executable and build file paths, targets, verbosity, a
 * working-directory offset, script content, and ordered lists of command-line parameters,
 * properties and environment variables. Callers fill it through the setters and add methods.
 * buildStep then turns it into a runnable MSBuildStep, and duplicate makes a new config with the
 * same values. Both copy the scalar fields first and then walk each list in insertion order, so
 * list order is kept. Only setScriptContent reports a change through setDirty; the other setters
 * just assign.
 */
package com.torrotix.anthill3.domain.builder.msbuild;

import com.torrotix.anthill3.domain.builder.Builder;
import com.torrotix.anthill3.domain.builder.BuilderStepConfig;
import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.builder.msbuild.MSBuildStep;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.drivers.builders.msbuild.MSBuildVerbosity;

import java.util.LinkedList;
import java.util.List;

public class MSBuildStepConfig
extends BuilderStepConfig {

    private static final long serialVersionUID = 6756837919427032044L;
    protected String msBuildExePath = null;
    protected String buildFilePath = null;
    protected String targets = null;
    /**
     * Starts at NORMAL, so a config that never sets verbosity still has a value; the
     * importer/exporter calls getVerbosity().getValue() with no null check.
     */
    protected MSBuildVerbosity verbosity = MSBuildVerbosity.NORMAL;
    /**
     * Entries are stored trimmed when added through addBuildParam or addBuildParamArray, e.g. "
     * /m  " is kept as "/m".
     */
    protected List<String> buildParams = new LinkedList<String>();

    /**
     * Properties and environment variables keep insertion order and allow duplicate names, and
     * every stored pair has a non-null name because both add paths skip a null name.
     */
    protected List<NameValuePair> properties = new LinkedList<NameValuePair>();
    protected List<NameValuePair> envVarList = new LinkedList<NameValuePair>();

    protected String workDirOffset = null;

    protected String scriptContent = null;

    public MSBuildStepConfig() {
        super(null);
    }

    /**
     * Always throws after the superclass call, so this signature never yields an instance; the
     * no-argument constructor is the one to use.
     */
    public MSBuildStepConfig(Builder builder) {
        super(null);
        throw new RuntimeException("No builder exists for MSBuildStepConfig, use default constructor");
    }

    protected MSBuildStepConfig(boolean isNew) {
        super(isNew);
    }

    public void setMSBuildExePath(String msBuildExePath) {
        this.msBuildExePath = msBuildExePath;
    }

    public String getMSBuildExePath() {
        return msBuildExePath;
    }

    public void setBuildFilePath(String buildFilePath) {
        this.buildFilePath = buildFilePath;
    }

    public String getBuildFilePath() {
        return buildFilePath;
    }

    public void setWorkDirOffset(String workDirOffset) {
        this.workDirOffset = workDirOffset;
    }

    public String getWorkDirOffset() {
        return workDirOffset;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public String getTargets() {
        return targets;
    }

    public void addBuildParam(String buildParam) {
        if (buildParam != null) {
            buildParams.add(buildParam.trim());
        }
    }

    /**
     * A null array is ignored, but each element is trimmed, so the array must not contain null
     * entries.
     */
    public void addBuildParamArray(String[] buildParams) {
        if (buildParams != null) {
            for (String buildParam : buildParams) {
                this.buildParams.add(buildParam.trim());
            }
        }
    }

    public String[] getBuildParamArray() {
        return buildParams.toArray(new String[buildParams.size()]);
    }

    public void clearBuildParams() {
        buildParams.clear();
    }

    /**
     * Trims both name and value before storing, so value must be non-null whenever name is
     * non-null; a null name is skipped silently.
     */
    public void addProperty(String name, String value) {
        if (name != null) {
            NameValuePair property = new NameValuePair(name.trim(), value.trim());
            properties.add(property);
        }
    }

    /**
     * Stores the given pair as is, without trimming or copying, so the list holds the caller's own
     * object.
     */
    public void addProperty(NameValuePair property) {
        if (property != null) {
            if (property.getName() != null) {
                properties.add(property);
            }
        }
    }

    public NameValuePair[] getPropertyArray() {
        return properties.toArray(new NameValuePair[properties.size()]);
    }

    public void clearProperties() {
        properties.clear();
    }

    /**
     * Same rules as addProperty(String, String): both parts are trimmed, a null name is skipped,
     * and the value must be non-null.
     */
    public void addEnvironmentVariable(String name, String value) {
        if (name != null) {
            NameValuePair envVar = new NameValuePair(name.trim(), value.trim());
            envVarList.add(envVar);
        }
    }

    public void addEnvironmentVariable(NameValuePair envVar) {
        if (envVar != null) {
            if (envVar.getName() != null) {
                envVarList.add(envVar);
            }
        }
    }

    public NameValuePair[] getEnvironmentVariableArray() {
        return envVarList.toArray(new NameValuePair[envVarList.size()]);
    }

    public void clearEnvironmentVariables() {
        envVarList.clear();
    }

    /**
     * Marks the config dirty only when the new text differs from the current one as judged by
     * ObjectUtil.isEqual, so re-setting an equal value leaves the dirty state untouched.
     */
    public void setScriptContent(String scriptContent) {
        if (!ObjectUtil.isEqual(this.scriptContent, scriptContent)) {
            setDirty();
            this.scriptContent = scriptContent;
        }
    }

    public String getScriptContent() {
        return scriptContent;
    }

    public MSBuildVerbosity getVerbosity() {
        return verbosity;
    }

    public void setVerbosity(MSBuildVerbosity verbosity) {
        this.verbosity = verbosity;
    }

    @Override
    public Object getObjectWithStepConfig() {
        return null;
    }

    /**
     * Copies the common step attributes, then every scalar field, then each list in order into a
     * new MSBuildStep; property and environment pairs are passed as the same objects held here.
     */
    @Override
    public Step buildStep() {
        MSBuildStep step = new MSBuildStep();

        copyCommonStepAttributes(step);

        step.setBuildFilePath(buildFilePath);
        step.setMSBuildExePath(msBuildExePath);
        step.setScriptContent(scriptContent);

        step.setTargets(targets);
        step.setVerbosity(verbosity);
        step.setWorkDirOffset(workDirOffset);

        for (int i = 0; i < buildParams.size(); i++) {
            step.addBuildParam(buildParams.get(i));
        }

        for (int i = 0; i < properties.size(); i++) {
            step.addProperty(properties.get(i));
        }

        for (int i = 0; i < envVarList.size(); i++) {
            step.addEnvironmentVariable(envVarList.get(i));
        }

        return step;
    }

    /**
     * Builds the copy through the public setters and add methods rather than by assigning fields.
     * Build params are trimmed again with no effect, and pairs are shared with this config. A
     * non-null script content differs from the copy's initial null, so setScriptContent marks the
     * copy dirty.
     */
    @Override
    public MSBuildStepConfig duplicate() {
        MSBuildStepConfig result = new MSBuildStepConfig();
        duplicateCommonAttributes(result);

        result.setBuildFilePath(getBuildFilePath());
        result.setMSBuildExePath(getMSBuildExePath());
        result.setScriptContent(getScriptContent());

        result.setTargets(getTargets());
        result.setVerbosity(getVerbosity());
        result.setWorkDirOffset(getWorkDirOffset());

        for (int i = 0; i < buildParams.size(); i++) {
            result.addBuildParam(buildParams.get(i));
        }

        for (int i = 0; i < properties.size(); i++) {
            result.addProperty(properties.get(i));
        }

        for (int i = 0; i < envVarList.size(); i++) {
            result.addEnvironmentVariable(envVarList.get(i));
        }

        return result;
    }
}
