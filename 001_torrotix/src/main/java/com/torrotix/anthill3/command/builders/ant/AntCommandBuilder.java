/*
 * Turns an AntBuilder configuration into an AntBuildCommand that runs in a given work directory.
 * buildAntBuildCommand resolves each optional setting through the inherited resolve and turns
 * build parameters into -D system properties. It then adds the shared environment variables,
 * builder properties and the builder's own environment variables. The overrides only delegate to
 * the base class.
 */
package com.torrotix.anthill3.command.builders.ant;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.ant.AntBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.drivers.builders.ant.AntBuildCommand;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

public class AntCommandBuilder
extends BuilderCommandBuilderBase {
    
    private static final Logger log = Logger.getLogger(AntCommandBuilder.class.getName());

    public AntBuildCommand buildAntBuildCommand(AntBuilder builder, Path workDirPath) {
        AntBuildCommand result = new AntBuildCommand(getSecurePropertyValues());

        // When an offset is set, the work directory becomes the path PathBuilder derives from
        // workDirPath and that offset.
        if (builder.getWorkDirOffset() != null) {
            workDirPath = buildDirPath(workDirPath, builder.getWorkDirOffset()); 
        }
        result.setWorkDir(workDirPath);
        if (builder.getAntHomeVar() != null) {
            result.setAntHome(new VString(resolve(builder.getAntHomeVar())));
        }
        
        result.setBuildFilePath(new VString(resolve(builder.getBuildFilePath())));
        
        // The null check lets an absent parameter array still yield an empty, non-null VString
        // array for setBuildParams.
        String[] paramArray = ParameterResolver.resolveMultiLine(builder.getBuildParamArray());
        String param;
        ArrayList<VString> finalParamList = new ArrayList<VString>();
        if (paramArray != null) {
            for (int i = 0; i < paramArray.length; i++) {
                param = paramArray[i];
                if (!StringUtil.isEmpty(param)) {
                    // Example: "name=" trims to length 5 with '=' at index 4, so it is skipped,
                    // while "name=x" is kept. indexOf finds the first '=', so "a=b=" (first '=' at
                    // 1, length 4) is kept.
                    if (param.trim().indexOf("=") == param.trim().length() - 1) {
                        //skip build param that ends in '='
                        continue;
                    } else {
                        // Example: "env=prod" becomes "-Denv=prod", and "-Denv=prod" is left
                        // unchanged.
                        if (!param.startsWith("-D")) {
                            param = "-D" + param;
                        }
                        finalParamList.add(new VString(param));
                    }
                }
            }
        }
        VString[] finalParamArray = new VString[finalParamList.size()];
        finalParamList.toArray(finalParamArray);
        result.setBuildParams(finalParamArray);
        
        if (builder.getJavaHomeVar() != null) {
            result.setJavaHome(new VString(resolve(builder.getJavaHomeVar())));
        }
        if (builder.getJvmParams() != null) {
            result.setJvmParams(new VString(resolve(builder.getJvmParams())));
        }
        if (builder.getAntParams() != null) {
            result.setAntParams(new VString(resolve(builder.getAntParams())));
        }
        if (builder.getTarget() != null) {
            result.setTarget(new VString(resolve(builder.getTarget())));
        }
        // Script content is set as stored, without going through resolve.
        if (builder.getScriptContent() != null) {
            result.setScriptContent(builder.getScriptContent());
        }

        // These run after every field is set, and the builder's own environment variables come
        // after the shared ones.
        addEnvironmentVariables(result);
        addBuilderProperties(result);
        addBuilderEnvironmentVariables(result, builder);

        return result;
    }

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
