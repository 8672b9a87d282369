/*
 * Runs si unlock recursively over the sandbox in the work directory with --action=remove and
 * prints the output; the result is always null.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Unlocks the sandbox's members.
 */
public class IntegrityUnlockProjectCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String projectDir;

    public IntegrityUnlockProjectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newSiCommandLine("unlock");
        commandLine.addArgument("--recurse");
        commandLine.addArgument("--action=remove");
        // The path comes from getSandboxFile, so the work directory and project file name must
        // match those the sandbox was created with.
        commandLine.addArgument("--sandbox=" + getSandboxFile().getAbsolutePath());
        println(run(commandLine));
        return null;
    }

    public void setProjectDir(String projectDir) {
        this.projectDir = projectDir;
    }
}
