/*
 * Adds the changelog start settings to the name/value pairs that describe a
 * GetChangelogStepConfig, then calls the inherited method, so anything it adds comes after these.
 * Each setting is listed only when it is set, always in this order: date script, status script,
 * date, status and stamp pattern.
 */
package com.torrotix.anthill3.domain.source;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GetChangelogStepConfigDescriptor extends DefaultStepConfigDescriptor {
    /**
     * Constructor.
     * @param stepConfig The step configuration that this descriptor describes.
     */
    public GetChangelogStepConfigDescriptor(GetChangelogStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        GetChangelogStepConfig getChangelogStepConfig = (GetChangelogStepConfig)stepConfig;
        
        // start date script parameter
        if (StringUtils.isNotBlank(getChangelogStepConfig.getStartDateScript())) {
            // The date script is skipped when blank, so an empty or whitespace-only script is not
            // listed. The status script and stamp pattern appear whenever they are non-null, even
            // if they are empty.
            nameValuePairList.add(
                new NameValuePair("Start Date Script", getChangelogStepConfig.getStartDateScript()));
        }
        
        // start status script parameter
        if (getChangelogStepConfig.getStartStatusScript() != null) {
            nameValuePairList.add(
                new NameValuePair("Start Status Script", getChangelogStepConfig.getStartStatusScript()));
        }
        
        // start date parameter
        if (getChangelogStepConfig.getStartDate() != null) {
            nameValuePairList.add(
                new NameValuePair("Start Date", getChangelogStepConfig.getStartDate().toString()));
        }
    
        // start status parameter
        if (getChangelogStepConfig.getStartStatus() != null) {
            // getStartStatus may dereference the stored handle here, so describing the step can
            // trigger that lookup.
            nameValuePairList.add(
                new NameValuePair("Start Status", getChangelogStepConfig.getStartStatus().getName()));
        }
        
        // start stamp pattern parameter
        if (getChangelogStepConfig.getStartStampPattern() != null) {
            nameValuePairList.add(
                new NameValuePair("Start Stamp Pattern", getChangelogStepConfig.getStartStampPattern()));
        }
        
        super.addStepNameValuePairs(nameValuePairList); 
    }
}
