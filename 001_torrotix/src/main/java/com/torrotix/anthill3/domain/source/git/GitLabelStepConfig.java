/*
 * Configures the Git label step: buildStep passes this config to a new GitLabelStep and copies the
 * common step attributes onto it, while duplicate builds a fresh config that carries the same
 * common attributes.
 */
package com.torrotix.anthill3.domain.source.git;

import com.torrotix.anthill3.domain.source.LabelStepConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.vcs.git.GitLabelStep;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;

@XMLSerializableElement(name = "step-config") 
public class GitLabelStepConfig extends LabelStepConfig {

    private static final long serialVersionUID = 1L;


    public GitLabelStepConfig() {
    }

    
    protected GitLabelStepConfig(boolean isNew) {
        super(isNew);
    }

    
    /**
     * Build a BuildStep for the config
     */
    @Override
    public Step buildStep() {
        GitLabelStep result = new GitLabelStep(this);
        copyCommonStepAttributes(result);
        return result;
    }

    
    /**
     * Create an unsaved duplicate of the step config
     */
    @Override
    public StepConfig duplicate() {
        GitLabelStepConfig result = new GitLabelStepConfig();
        duplicateCommonAttributes(result);

        // The two label settings, the label text and its message, are copied after the common
        // attributes so the duplicate labels the same way.
        result.setLabelString(getLabelString());
        result.setMessage(getMessage());
        return result;
    }
}
