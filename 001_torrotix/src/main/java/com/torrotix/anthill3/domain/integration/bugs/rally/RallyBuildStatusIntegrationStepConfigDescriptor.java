/*
 * Describes a build-status step config as a list of labelled name-value pairs.
 * addStepNameValuePairs reads the five fields of the config's RallyBuildStatusIntegration and
 * appends one pair for each. It then lets DefaultStepConfigDescriptor append its own pairs, so the
 * build-status pairs come first in the list.
 */
package com.torrotix.anthill3.domain.integration.bugs.rally;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class RallyBuildStatusIntegrationStepConfigDescriptor
        extends DefaultStepConfigDescriptor {


    //**********************************************************************************************
    // CLASS DATA
    //**********************************************************************************************

    private final static String BUILD_DEFINITION_ID_LABEL = "Build Definition ID";
    /**
     * These private display labels are used only by addStepNameValuePairs and are independent of
     * the XML element names that the marshallers use.
     */
    private final static String DURATION = "Duration";
    private final static String IS_SUCCESS = "Is Success";
    private final static String MESSAGE = "Message";
    private final static String LABEL = "Label";



    //**********************************************************************************************
    // CONSTRUCTION
    //**********************************************************************************************

    public RallyBuildStatusIntegrationStepConfigDescriptor (RallyBuildStatusIntegrationStepConfig stepConfig) {
        super(stepConfig);
    } // end constructor



    //**********************************************************************************************
    // PROTECTED METHODS
    //**********************************************************************************************

    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast holds for configs passed in through this class's constructor, which accepts
        // only a RallyBuildStatusIntegrationStepConfig.
        RallyBuildStatusIntegrationStepConfig stepConfigTyped =
            (RallyBuildStatusIntegrationStepConfig) stepConfig;
        RallyBuildStatusIntegration integration =
            (RallyBuildStatusIntegration)stepConfigTyped.getIntegration();
                nameValuePairList.add(new NameValuePair(BUILD_DEFINITION_ID_LABEL, 
                        integration.getBuildDefinitionId()));
                nameValuePairList.add(new NameValuePair(DURATION, integration.getDuration()));
                // The boolean flag is rendered with String.valueOf, so it appears as "true" or
                // "false"; the string fields are passed through as they are, including null.
                nameValuePairList.add(new NameValuePair(IS_SUCCESS, 
                        String.valueOf(integration.isSuccess())));
                nameValuePairList.add(new NameValuePair(MESSAGE, integration.getMessage()));
                nameValuePairList.add(new NameValuePair(LABEL, integration.getLabel()));

        super.addStepNameValuePairs(nameValuePairList);
    } // end addStepNameValuePairs()


} // end class RallyBuildStatusIntegrationStepConfigDescriptor
