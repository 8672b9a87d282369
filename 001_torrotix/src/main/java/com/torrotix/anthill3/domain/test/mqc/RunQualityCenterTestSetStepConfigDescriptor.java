/*
 * Supplies the labelled values shown for a Quality Center test-set step by adding its five
 * settings to the list ahead of the inherited common pairs.
 */
package com.torrotix.anthill3.domain.test.mqc;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class RunQualityCenterTestSetStepConfigDescriptor extends DefaultStepConfigDescriptor {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************

    public RunQualityCenterTestSetStepConfigDescriptor(RunQualityCenterTestSetStepConfig stepConfig) {
        super(stepConfig);
    }

    //**********************************************************************************************
    // Protected Methods
    //**********************************************************************************************

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast relies on the inherited stepConfig field holding the
        // RunQualityCenterTestSetStepConfig passed to the constructor.
        RunQualityCenterTestSetStepConfig rqtssc = (RunQualityCenterTestSetStepConfig) stepConfig;
        // Values are added as returned, so an unset setting yields a pair with a null value rather
        // than being skipped.
        nameValuePairList.add(new NameValuePair("Test Set", rqtssc.getTestSet()));
        nameValuePairList.add(new NameValuePair("Folder", rqtssc.getFolder()));
        nameValuePairList.add(new NameValuePair("Remote Agent", rqtssc.getRemoteAgent()));
        nameValuePairList.add(new NameValuePair("Domain Name", rqtssc.getDomainName()));
        nameValuePairList.add(new NameValuePair("Project Name", rqtssc.getProjectName()));
        
        // Called last, so the step-specific pairs come before whatever pairs the superclass
        // appends.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
