/*
 * Builds working-directory Path objects as WorkDirImplVar instances through one shared instance
 * whose protected methods hold the logic; the public static methods, including the buidPath
 * overloads, only forward to it. Script-based and child paths pass their text through
 * ParameterResolver first, while a plain string is used as given.
 */
package com.torrotix.anthill3.command.workdir;

import com.torrotix.anthill3.domain.workdir.WorkDirScript;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.command.path.Path;
import com.torrotix.command.path.var.WorkDirImplVar;

public class PathBuilder {
    private static PathBuilder instance = new PathBuilder();
    
    public static PathBuilder getInstance() {
        return instance;
    }
    
    public static Path buidPath(WorkDirScript workDirConfig) {
        return buildPath(workDirConfig);
    }

    public static Path buildPath(WorkDirScript workDirConfig) {
        return instance.doBuildPath(workDirConfig);
    }
    
    public static Path buidPath(String pathStr) {
        return buildPath(pathStr);
    }

    public static Path buildPath(String pathStr) {
        return instance.doBuildPath(pathStr);
    }
    
    public static Path buildDirPath(Path parentPath, String pathStr) {
        return instance.doBuildDirPath(parentPath, pathStr);
    }

    /**
     * Private, so the static field holds the only instance.
     */
    private PathBuilder() {
        super();
    }

    protected Path doBuildPath(WorkDirScript base) {
        final String rawPathStr = base.getPathScript();
        // The script text is resolved before delegating to the string overload, which itself does
        // no resolution.
        String pathStr = ParameterResolver.resolve(rawPathStr);
        Path result = doBuildPath(pathStr);
        
        return result;
    }
    
    protected Path doBuildPath(String pathStr) {
        Path result = new WorkDirImplVar(pathStr, true);
        
        return result;
    }
    
    protected Path doBuildDirPath(Path parentPath, String pathStr) {
        return new WorkDirImplVar(parentPath, ParameterResolver.resolve(pathStr), true);
    }
}
