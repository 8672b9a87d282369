/*
 * Builds a VSBuildCommand from a VS builder: working directory, solution file path, filtered build
 * parameters, and optional command path, command and mode. The solution and command paths are
 * resolved and passed as plain strings, not VString. The command and mode values are passed
 * through unresolved. Base-class helpers then add environment variables and builder properties.
 */
package com.torrotix.anthill3.command.builders.vs;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.vs.VSBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.drivers.builders.vs.VSBuildCommand;

import java.util.ArrayList;
import java.util.Set;

public class VSCommandBuilder
extends BuilderCommandBuilderBase {
    
    /*---------------------------------------------
     D: CONSTRUCTORS
    ---------------------------------------------*/
    public VSCommandBuilder() {
        super();
    }



    /*---------------------------------------------
     D: INSTANCE METHODS AND PUBLIC API
    ---------------------------------------------*/
    public VSBuildCommand buildVSBuildCommand(VSBuilder builder, Path workDirPath) {
        // Secure property values from the inherited getter are given to the command at
        // construction.
        VSBuildCommand result = new VSBuildCommand(getSecurePropertyValues());

        //set the work dir, building the path if an offset is configured
        if (builder.getWorkDirOffset() != null) {
            workDirPath = this.buildDirPath(workDirPath, builder.getWorkDirOffset());
        }
        result.setWorkDir(workDirPath);
        
        // The solution path is resolved with no null check and set as a String.
        result.setSolutionFilePath(this.resolve(builder.getSolutionFile()));
        
        // resolveMultiLine may return null, which the following check handles by leaving the list
        // empty.
        String[] paramArray = ParameterResolver.resolveMultiLine(builder.getBuildParamArray());
        ArrayList<VString> finalParamList = new ArrayList<VString>();
        if (paramArray != null) {
            for (String param : paramArray) {
                // This uses the same filter as the NAnt builder: empty entries, whitespace-only
                // entries (trimmed length 0 makes -1 == -1) and entries whose first '=' is the
                // last character, such as "Config=", are dropped.
                if (StringUtil.isEmpty(param) ||
                    param.trim().indexOf("=") == param.trim().length() - 1) {
                    //filter out empty params, ones that end with an equals sign
                    continue;
                }
                
                // Kept entries are added untrimmed and with no prefix, unlike the Maven and NAnt
                // builders.
                finalParamList.add(new VString(param));
            }
        }
        // When nothing survives the filter, a zero-length array is set.
        VString[] finalParamArray = new VString[finalParamList.size()];
        finalParamList.toArray(finalParamArray);
        result.setBuildParams(finalParamArray);
        
        if (builder.getCommandPath() != null) {
            result.setCommandPath(this.resolve(builder.getCommandPath()));
        }
        if (builder.getCommand() != null) {
            // The command and mode are passed as configured, without resolve.
            result.setCommandArg(builder.getCommand());
        }
        if (builder.getMode() != null) {
            result.setModeArg(builder.getMode());
        }
        
        

        // add various environment variables
        this.addEnvironmentVariables(result);
        this.addBuilderProperties(result);
        this.addBuilderEnvironmentVariables(result, builder);

        return result;
    }

    /**
     * These overrides only call the base implementations.
     */
    @Override
    protected Path buildDirPath(Path path, String offset) {
        return super.buildDirPath(path, offset);
    }

    @Override
    protected String resolve(String string) {
        return super.resolve(string);
    }

    @Override
    protected Set<String> getSecurePropertyValues() {
        return super.getSecurePropertyValues();
    }
}
