/*
 * Remote label step configuration for a TFS source. It adds a target label, changeset and date
 * script to the inherited label string and message. The annotations map each target field to an
 * XML element named by the matching constant, and each setter marks the config dirty only when the
 * value actually changes.
 */
package com.torrotix.anthill3.domain.source.tfs;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.tfs.TfsRemoteLabelStep;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents the remote label step configuration for an
 * Tfs Source config.
 */
@XMLSerializableElement(name = "step-config")
public class TfsRemoteLabelStepConfig extends LabelStepConfig 
{
    private static final long serialVersionUID = 1L;
    
    public static final String TARGET_LABEL = "targetLabel";
    public static final String TARGET_CHANGESET = "targetChangeset";
    public static final String TARGET_DATE_SCRIPT = "targetDateScript";
    
    @XMLBasicElement(name = TARGET_LABEL)
    private String targetLabel;
    @XMLBasicElement(name = TARGET_CHANGESET)
    private String targetChangeset;
    @XMLBasicElement(name = TARGET_DATE_SCRIPT)
    private String targetDateScript;

    
    
    /** Persistence constructor. */
    public TfsRemoteLabelStepConfig() {
    }

    /** Persistence constructor. */
    protected TfsRemoteLabelStepConfig(boolean isNew) {
        super(isNew);
    }
    
    @Override
    public Step buildStep() {
        // The step keeps this config, so it reads the target values directly from it.
        TfsRemoteLabelStep result = new TfsRemoteLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    @Override
    public StepConfig duplicate() {
        TfsRemoteLabelStepConfig result = new TfsRemoteLabelStepConfig();
        duplicateCommonAttributes(result);
        // Label string and message come from LabelStepConfig and are copied before the three
        // target fields.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        result.setTargetLabel(getTargetLabel());
        result.setTargetChangeset(getTargetChangeset());
        result.setTargetDateScript(getTargetDateScript());
        return result;
    }
    

    
    public String getTargetLabel() {
        return targetLabel;
    }

    public void setTargetLabel(String targetLabel) {
        // StringUtils.equals treats two nulls as equal, so setting null over null does not mark
        // the config dirty, while null and "" count as different.
        if (!StringUtils.equals(this.targetLabel, targetLabel)) {
            setDirty();
            this.targetLabel = targetLabel;
        }
    }
    
    public String getTargetChangeset() {
        return targetChangeset;
    }

    public void setTargetChangeset(String targetChangeset) {
        // Same null-safe rule as setTargetLabel; for example, "123" over "123" is a no-op.
        if (!StringUtils.equals(this.targetChangeset, targetChangeset)) {
            setDirty();
            this.targetChangeset = targetChangeset;
        }
    }
    
    public String getTargetDateScript() {
        return targetDateScript;
    }

    public void setTargetDateScript(String targetDateScript) {
        // Same change test as the other setters; it compares the script text exactly, including
        // whitespace.
        if (!StringUtils.equals(this.targetDateScript, targetDateScript)) {
            setDirty();
            this.targetDateScript = targetDateScript;
        }
    }
}
