/*
 * Maps the server path to a local folder in the named workspace by running tf workfold /map, using
 * the work directory as the run directory, or the current directory when none is set. The local
 * folder is that directory, or the mapping directory below it when one is given, passed as an
 * absolute path.
 */
package com.torrotix.vcsdriver3.tfs;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Maps the module's server path to its directory (the mapping directory below the work directory)
 * in the workspace.
 */
public class TfsMapModuleCommand extends TfsCommand {
    private static final long serialVersionUID = 1L;

    private String moduleMappingDir;

    public TfsMapModuleCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        File local = moduleMappingDir == null || moduleMappingDir.length() == 0 ? dir : new File(dir, moduleMappingDir);
        CommandLine commandLine = newTfCommandLine("workfold");
        commandLine.addArgument("/map");
        commandLine.addArgument(serverPath);
        commandLine.addArgument(local.getAbsolutePath());
        commandLine.addArgument("/workspace:" + workspaceName);
        println(run(commandLine, dir, null, true));
        return null;
    }

    public void setModuleMappingDir(String moduleMappingDir) {
        this.moduleMappingDir = moduleMappingDir;
    }
}
