/*
 * Produces the labelled name/value rows that describe a shell-script step. Builder-specific rows
 * come first, then the rows the default descriptor adds.
 */
package com.torrotix.anthill3.domain.builder.shellscript;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class ShellScriptBuildStepConfigDescriptor extends DefaultStepConfigDescriptor {

    
    public ShellScriptBuildStepConfigDescriptor(ShellScriptBuildStepConfig stepConfig) {
        super(stepConfig);
    }

    protected void addStepNameValuePairs(List nameValuePairList) {
        // builder
        ShellScriptBuildStepConfig shellScriptBuildStepConfig =
            (ShellScriptBuildStepConfig) stepConfig;
        ShellScriptBuilder builder = shellScriptBuildStepConfig.getBuilder();
        nameValuePairList.add(new NameValuePair("Command Line", builder.getCommandLine()));
        nameValuePairList.add(new NameValuePair("Work Dir Offset", builder.getWorkDirOffset()));
        // The user row appears only when a user is set, and this method adds no password row.
        if (builder.getUser() != null) {
            nameValuePairList.add(new NameValuePair("Impersonated User", builder.getUser()));
        }
        
        // Calling super last keeps the builder rows ahead of the generic step rows.
        super.addStepNameValuePairs(nameValuePairList);
    }
}
