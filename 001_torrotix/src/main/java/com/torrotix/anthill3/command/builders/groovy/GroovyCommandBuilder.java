/*
 * Builds GroovyBuildCommand objects either from a GroovyBuilder or from separate values. The
 * builder overload unpacks its fields into the value overload and then adds the builder's own
 * environment variables, which the value overload does not add. Settings are resolved through the
 * inherited resolve, and build parameters are filtered but not prefixed. Shared environment
 * variables and builder properties are attached at the end of the value overload.
 */
package com.torrotix.anthill3.command.builders.groovy;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.groovy.GroovyBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.drivers.builders.groovy.GroovyBuildCommand;

import java.util.ArrayList;
import java.util.Set;

public class GroovyCommandBuilder
extends BuilderCommandBuilderBase {
    public GroovyBuildCommand buildGroovyBuildCommand(GroovyBuilder builder, Path workDirPath) {
        GroovyBuildCommand result =
            buildGroovyBuildCommand(builder.getGroovyHome(),
                                    builder.getWorkDirOffset(),
                                    builder.getGroovyScript(),
                                    builder.getBuildParamArray(),
                                    builder.getScriptContent(),
                                    workDirPath);
        // This runs after the value overload has already added the shared environment variables
        // and builder properties, so builder variables come last.
        addBuilderEnvironmentVariables(result, builder);
        return result;
    }

    /**
     * Usable without a GroovyBuilder; the secure property values are captured when the command is
     * constructed.
     */
    public GroovyBuildCommand buildGroovyBuildCommand(String groovyHome,
                                                      String workDirOffset,
                                                      String groovyScript,
                                                      String[] paramArray,
                                                      String scriptContent,
                                                      Path workDirPath) {
        GroovyBuildCommand result;
        result = new GroovyBuildCommand(getSecurePropertyValues());

        // The offset is resolved before PathBuilder joins it onto workDirPath, so it may hold
        // parameter references.
        if (workDirOffset != null) {
            workDirOffset = resolve(workDirOffset);
            workDirPath = buildDirPath(workDirPath, workDirOffset); 
        }
        result.setWorkDir(workDirPath);
        result.setBuildFilePath(new VString(resolve(groovyScript)));
        
        paramArray = ParameterResolver.resolveMultiLine(paramArray);
        String param;
        ArrayList<VString> finalParamList = new ArrayList<VString>();
        if (paramArray != null) {
            for (int i = 0; i < paramArray.length; i++) {
                param = paramArray[i];
                if (!StringUtil.isEmpty(param)) {
                    // Same rule as the Ant builder: "x=" or a bare "=" is skipped, "x=1" is kept,
                    // and empty entries are dropped.
                    if (param.trim().indexOf("=") == param.trim().length() - 1) {
                        //skip build param that ends in '='
                        continue;
                    } else {
                        // Kept parameters are passed through unchanged, with no -D prefix added.
                        finalParamList.add(new VString(param));
                    }
                }
            }
        }
        VString[] finalParamArray = new VString[finalParamList.size()];
        finalParamList.toArray(finalParamArray);
        result.setBuildParams(finalParamArray);
        
        // groovyHome and scriptContent are only set when non-null; otherwise the command's own
        // values stay in place.
        if (groovyHome != null) {
            result.setGroovyHome(new VString(resolve(groovyHome)));
        }
        if (scriptContent != null) {
            result.setScriptContent(scriptContent);
        }
        addEnvironmentVariables(result);
        addBuilderProperties(result);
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
