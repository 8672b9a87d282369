/*
 * Lists an Ant build step's builder settings as labelled name-value pairs, placing the six
 * Ant-specific entries ahead of those added by the parent descriptor.
 */
package com.torrotix.anthill3.domain.builder.ant;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

/**
 * This class describes an Ant Build Step
 */
public class AntBuildStepConfigDescriptor extends DefaultStepConfigDescriptor {

    public AntBuildStepConfigDescriptor(AntBuildStepConfig stepConfig) {
        super(stepConfig);
    }
    
    /**
     * @see com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor#addStepNameValuePairs(java.util.List)
     */
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast holds because the constructor accepts only an AntBuildStepConfig; values are
        // added as stored, so unset fields such as the target or build file path appear as null
        // values.
        AntBuildStepConfig antBuildStepConfig = (AntBuildStepConfig) this.stepConfig;
        nameValuePairList.add(new NameValuePair("Build File Path", antBuildStepConfig.getBuilder().getBuildFilePath()));
        nameValuePairList.add(new NameValuePair("Target", antBuildStepConfig.getBuilder().getTarget()));
        nameValuePairList.add(new NameValuePair("Ant Params", antBuildStepConfig.getBuilder().getAntParams()));
        nameValuePairList.add(new NameValuePair("JVM Params", antBuildStepConfig.getBuilder().getJvmParams()));
        nameValuePairList.add(new NameValuePair("Ant Home Var", antBuildStepConfig.getBuilder().getAntHomeVar()));
        nameValuePairList.add(new NameValuePair("Java Home Var", antBuildStepConfig.getBuilder().getJavaHomeVar()));
        // Calling super last keeps the common pairs after the Ant ones.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
