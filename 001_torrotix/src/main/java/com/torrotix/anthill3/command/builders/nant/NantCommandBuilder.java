/*
 * Turns a NAnt builder configuration into a NantBuildCommand. Configured strings are resolved
 * through the inherited resolve and wrapped in VString, with optional settings applied only when
 * non-null. Build parameters are split by resolveMultiLine, filtered and then prefixed with "-D:".
 * The base-class helpers finish by adding environment variables and builder properties.
 */
package com.torrotix.anthill3.command.builders.nant;

import com.torrotix.anthill3.command.builders.BuilderCommandBuilderBase;
import com.torrotix.anthill3.domain.builder.nant.NantBuilder;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.var.VString;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.drivers.builders.nant.NantBuildCommand;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

public class NantCommandBuilder 
extends BuilderCommandBuilderBase {
    
    /*---------------------------------------------
     D: CLASS FIELDS
    ---------------------------------------------*/
    private static final Logger log = Logger.getLogger(NantCommandBuilder.class.getName());
    
    
    
    /*---------------------------------------------
     D: CONSTRUCTORS
    ---------------------------------------------*/
    public NantCommandBuilder() {
        super();
    }



    /*---------------------------------------------
     D: INSTANCE METHODS AND PUBLIC API
    ---------------------------------------------*/
    public NantBuildCommand buildNantBuildCommand(NantBuilder builder, Path workDirPath) {
        // Secure property values from the inherited getter are handed to the command at
        // construction.
        NantBuildCommand result = new NantBuildCommand(getSecurePropertyValues());

        //set the work dir, building the path if an offset is configured
        if (builder.getWorkDirOffset() != null) {
            workDirPath = this.buildDirPath(workDirPath, builder.getWorkDirOffset());
        }
        result.setWorkDir(workDirPath);

        if (builder.getNantHomeVar() != null) {
            result.setNantHome(new VString(this.resolve(builder.getNantHomeVar())));
        }
        result.setBuildFilePath(new VString(this.resolve(builder.getBuildFilePath())));
        
        // Parameters are split and resolved in one step; the result may be null, hence the check
        // below.
        String[] paramArray = ParameterResolver.resolveMultiLine(builder.getBuildParamArray());
        ArrayList<VString> finalParamList = new ArrayList<VString>();
        if (paramArray != null) {
            for (String param : paramArray) {
                // indexOf finds the first '=', so "debug=" is skipped (index 5 equals length 6
                // minus 1) but "a=b=" is kept (index 1, length 4). A whitespace-only entry trims
                // to length 0, and with no '=' the check becomes -1 == -1, so it is skipped too.
                if (StringUtil.isEmpty(param) ||
                    param.trim().indexOf("=") == param.trim().length() - 1) {
                    //filter out empty params, ones that end with an equals sign
                    continue;
                }
                // The prefix test runs on the untrimmed entry; "a=b" becomes "-D:a=b" and "-D:a=b"
                // is left unchanged.
                if (!param.startsWith("-D:")) {
                    param = "-D:" + param;
                }
                finalParamList.add(new VString(param));
            }
        }
        // A zero-length array, not null, is set when every entry was filtered out.
        VString[] finalParamArray = new VString[finalParamList.size()];
        finalParamList.toArray(finalParamArray);
        result.setBuildParams(finalParamArray);
        
        if (builder.getMonoHomeVar() != null) {
            result.setMonoHome(new VString(this.resolve(builder.getMonoHomeVar())));
        }

        if (builder.getTarget() != null) {
            result.setTarget(new VString(this.resolve(builder.getTarget())));
        }

        if (builder.getNantParams() != null) {
            result.setNantParams(new VString(this.resolve(builder.getNantParams())));
        }

        if (builder.getScriptContent() != null) {
            // Script content is stored raw, without resolution.
            result.setScriptContent(builder.getScriptContent());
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
