/*
 * Holds the three replacement scripts of a Subversion remote label step, on top of the inherited
 * label string and message. buildStep turns the config into a runnable SvnRemoteLabelStep. Each
 * setter marks the config dirty before storing its value, and duplicate rebuilds an equivalent
 * config through those setters.
 */
package com.torrotix.anthill3.domain.source.svn;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.svn.SvnRemoteLabelStep;

/**
 * Configuration of a Subversion remote label step, holding the scripts
 * used to replace the label, the revision and the date.
 */
public class SvnRemoteLabelStepConfig
    extends LabelStepConfig {

    public SvnRemoteLabelStepConfig() {}

    protected SvnRemoteLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    @Override
    public Step buildStep() {
        // The step is given this config object itself, then copyCommonStepAttributes fills in the
        // attributes shared by all steps.
        SvnRemoteLabelStep result = new SvnRemoteLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    public String getReplaceLabelScript() {
        return replaceLabelStr;
    }

    public void setReplaceLabelScript(String replaceLabelStr) {
        // The config is marked dirty on every call, even when the new value equals the old one.
        setDirty();

        this.replaceLabelStr = replaceLabelStr;
    }

    public String getReplaceDateScript() {
        return dateStr;
    }

    public void setReplaceDateScript(String dateStr) {
        setDirty();

        this.dateStr = dateStr;
    }

    public String getReplaceRevisionScript() {
        return replaceRevisionStr;
    }

    public void setReplaceRevisionScript(String replaceRevisionStr) {
        setDirty();

        this.replaceRevisionStr = replaceRevisionStr;
    }


    @Override
    public StepConfig duplicate() {
        // The copy is built with the public constructor and filled through the setters, so it
        // starts out dirty. The strings are shared by reference, which is harmless since String is
        // immutable.
        SvnRemoteLabelStepConfig result = new SvnRemoteLabelStepConfig();

        duplicateCommonAttributes(result);
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setReplaceLabelScript(getReplaceLabelScript());
        result.setReplaceDateScript(getReplaceDateScript());
        result.setReplaceRevisionScript(getReplaceRevisionScript());

        return result;
    }

    private static final long serialVersionUID = 6970320446428379175L;

    private String replaceLabelStr = null;
    private String replaceRevisionStr = null;
    private String dateStr = null;

}
