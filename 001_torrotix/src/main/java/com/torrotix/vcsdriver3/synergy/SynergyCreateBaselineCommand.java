/*
 * Runs one ccm baseline -create for the project spec, with the optional baseline name, release and
 * purpose, and prints the output.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Creates a baseline of the project for the release and purpose.
 */
public class SynergyCreateBaselineCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    private VString baselineName;
    private VString release;
    private VString purpose;

    public SynergyCreateBaselineCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        CommandLine commandLine = newCcmCommandLine("baseline");
        commandLine.addArgument("-create");
        // A non-empty name goes right after -create as a positional argument, ahead of -p.
        if (baselineName != null && !baselineName.isEmpty()) {
            commandLine.addArgument(baselineName.getResolvedStr());
        }
        // getSpec throws when no spec is set, so nothing runs without one.
        commandLine.addArgument("-p", getSpec());
        // Release and purpose are each skipped when null or empty, the same rule addOption
        // applies.
        if (release != null && !release.isEmpty()) {
            commandLine.addArgument("-release", release.getResolvedStr());
        }
        if (purpose != null && !purpose.isEmpty()) {
            commandLine.addArgument("-purpose", purpose.getResolvedStr());
        }
        println(run(commandLine));
        return null;
    }

    public void setBaselineName(VString baselineName) {
        this.baselineName = baselineName;
    }

    public void setRelease(VString release) {
        this.release = release;
    }

    public void setPurpose(VString purpose) {
        this.purpose = purpose;
    }
}
