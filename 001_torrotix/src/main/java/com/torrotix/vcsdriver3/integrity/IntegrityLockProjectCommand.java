/*
 * Runs si lock recursively over the members of the sandbox in the work directory and prints the
 * output. A non-empty cpid adds --cpid with its value.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Locks the sandbox's members (for the change package when one is given).
 */
public class IntegrityLockProjectCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String projectDir;
    private String cpid;

    public IntegrityLockProjectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newSiCommandLine("lock");
        if (cpid != null && cpid.length() > 0) {
            commandLine.addArgument("--cpid=" + cpid);
        }
        commandLine.addArgument("--recurse");
        // The sandbox path is absolute; getSandboxFile builds it from the work directory (or ".")
        // and the last element of the project file name.
        commandLine.addArgument("--sandbox=" + getSandboxFile().getAbsolutePath());
        println(run(commandLine));
        return null;
    }

    public void setProjectDir(String projectDir) {
        this.projectDir = projectDir;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }
}
