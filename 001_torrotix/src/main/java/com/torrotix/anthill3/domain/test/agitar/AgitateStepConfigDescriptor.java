/*
 * Turns an AgitateStepConfig into labelled name-value pairs for display. Each Agitate setting
 * becomes one pair: text settings are passed through as stored, and number or flag settings are
 * turned into text with String.valueOf. The inherited common pairs follow them.
 */
package com.torrotix.anthill3.domain.test.agitar;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class AgitateStepConfigDescriptor extends DefaultStepConfigDescriptor {

    public AgitateStepConfigDescriptor(AgitateStepConfig stepConfig) {
        super(stepConfig);
    }

    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // The cast relies on stepConfig holding an AgitateStepConfig, which is the only type the
        // constructor accepts; any other config type would fail here with a ClassCastException.
        AgitateStepConfig agitateStepConfig = (AgitateStepConfig) stepConfig;

        nameValuePairList.add(new NameValuePair("Project File", agitateStepConfig.getProject()));
        
        nameValuePairList.add(new NameValuePair("Base Checkpoint", agitateStepConfig.getBaseCheckpoint()));
        
        nameValuePairList.add(new NameValuePair("Class List", agitateStepConfig.getClassList()));

        nameValuePairList.add(new NameValuePair("Class Regex", agitateStepConfig.getClassRegex()));

        nameValuePairList.add(new NameValuePair("Command Path", agitateStepConfig.getCommandPath()));
        
        nameValuePairList.add(new NameValuePair("Eclipse Home", agitateStepConfig.getEclipseHomeEnvVar()));

        nameValuePairList.add(new NameValuePair("Log Level", agitateStepConfig.getLogLevel()));

        nameValuePairList.add(new NameValuePair("Agitate Timeout", 
            String.valueOf(agitateStepConfig.getAgitateTimeout())));
        
        // String.valueOf on a null Integer gives the text "null", so an unset solving level is
        // shown as "null" rather than as an empty value.
        nameValuePairList.add(new NameValuePair("Solving Level", 
                String.valueOf(agitateStepConfig.getSolvingLevel())));

        nameValuePairList.add(new NameValuePair("Has Config", 
                String.valueOf(agitateStepConfig.isHasConfig())));
        
        nameValuePairList.add(new NameValuePair("Merge Coverge Info", 
                String.valueOf(agitateStepConfig.isMergeCovInfo())));
        
        nameValuePairList.add(new NameValuePair("Reach Time Limit", 
                String.valueOf(agitateStepConfig.isReachTimeLimit())));

        // Called last so the common step pairs come after the Agitate ones in the list.
        super.addStepNameValuePairs(nameValuePairList);
    }

}
