/*
 * Describes a VersionOne add-comments step as name/value pairs, putting the integration's title
 * into the list before the superclass adds its own entries.
 */
package com.torrotix.anthill3.domain.integration.bugs.versionone;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor;

import java.util.List;

/**
 * VersionOneAddCommentsIntegrationStepConfigDescriptor The descriptor for version one comments step.
 */

public class VersionOneAddCommentsIntegrationStepConfigDescriptor extends
        AddCommentsIntegrationStepConfigDescriptor {

    /**
     * Constructor.
     * @param stepConfig The Version One Add Comments Integration Step Configuration.
     */
    public VersionOneAddCommentsIntegrationStepConfigDescriptor(
            VersionOneAddCommentsIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }


    /*
     * @see
     * com.torrotix.anthill3.domain.integration.bugs.AddCommentsIntegrationStepConfigDescriptor#
     * addStepNameValuePairs(java.util.List)
     */
    protected void addStepNameValuePairs(List nameValuePairList) {
        // Both casts rely on the constructor, which accepts only a
        // VersionOneAddCommentsIntegrationStepConfig. They also rely on that config holding a
        // VersionOneAddCommentsIntegration.
        VersionOneAddCommentsIntegrationStepConfig addCommentsIntegrationStepConfig =
                (VersionOneAddCommentsIntegrationStepConfig) stepConfig;
        VersionOneAddCommentsIntegration addCommentsIntegration =
                (VersionOneAddCommentsIntegration) addCommentsIntegrationStepConfig.getIntegration();
        // The title is added as getTitle returns it, so an unset title appears with a null value.
        nameValuePairList.add(new NameValuePair("Title",
            addCommentsIntegration.getTitle()));

        super.addStepNameValuePairs(nameValuePairList);
    }

}
