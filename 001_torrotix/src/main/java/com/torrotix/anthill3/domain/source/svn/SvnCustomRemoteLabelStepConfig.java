package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnCustomRemoteLabelStep;

/**
 * SVN Custom Remote Label <-> StepConfig
 */
public class SvnCustomRemoteLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 6970320446428379175L;

    private String sourceUrl = null;
    private String tagsUrl = null;
    private String replaceLabelStr = null;
    private String replaceRevisionStr = null;
    private String dateStr = null;

    public SvnCustomRemoteLabelStepConfig() {

    }

    protected SvnCustomRemoteLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        SvnCustomRemoteLabelStep result = new SvnCustomRemoteLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public String getName() {
        // Fixed name, whatever URLs or scripts are configured.
        String result = "Custom Label Source";
        return result;
    }

    /**
     * @return the sourceUrl
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * @param sourceUrl the sourceUrl to set
     */
    public void setSourceUrl(String sourceUrl) {
        // These setters mark the config dirty on every call, even when the value has not changed.
        setDirty();
        this.sourceUrl = sourceUrl;
    }

    /**
     * @return the tagsUrl
     */
    public String getTagsUrl() {
        return tagsUrl;
    }

    /**
     * @param tagsUrl the tags URL to set
     */
    public void setTagsUrl(String tagsUrl) {
        setDirty();
        this.tagsUrl = tagsUrl;
    }
    /**
     * Get the value of replaceLabelStr
     *
     * @return the value of replaceLabelStr
     */
    public String getReplaceLabelScript() {
        return replaceLabelStr;
    }

    /**
     * Set the value of replaceLabelStr
     *
     * @param replaceLabelStr new value of replaceLabelStr
     */
    public void setReplaceLabelScript(String replaceLabelStr) {
        setDirty();

        this.replaceLabelStr = replaceLabelStr;
    }
    /**
     * Get the value of dateStr
     *
     * @return the value of dateStr
     */
    public String getReplaceDateScript() {
        return dateStr;
    }

    /**
     * Set the value of dateStr
     *
     * @param dateStr new value of dateStr
     */
    public void setReplaceDateScript(String dateStr) {
        setDirty();

        this.dateStr = dateStr;
    }

    /**
     * Get the value of replaceRevisionStr
     *
     * @return the value of replaceRevisionStr
     */
    public String getReplaceRevisionScript() {
        return replaceRevisionStr;
    }

    /**
     * Set the value of replaceRevisionStr
     *
     * @param replaceRevisionStr new value of replaceRevisionStr
     */
    public void setReplaceRevisionScript(String replaceRevisionStr) {
        setDirty();

        this.replaceRevisionStr = replaceRevisionStr;
    }

    @Override
    public StepConfig duplicate() {
        // The copy goes through the setters, so the new config starts out dirty.
        SvnCustomRemoteLabelStepConfig result = new SvnCustomRemoteLabelStepConfig();
        super.duplicateCommonAttributes(result);

        // The label string and message come from LabelStepConfig. The remaining five are this
        // class's own fields, and a new field must be added here or copies will lose it.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setReplaceLabelScript(getReplaceLabelScript());
        result.setReplaceDateScript(getReplaceDateScript());
        result.setReplaceRevisionScript(getReplaceRevisionScript());
        result.setSourceUrl(getSourceUrl());
        result.setTagsUrl(getTagsUrl());

        return result;
    }
}
