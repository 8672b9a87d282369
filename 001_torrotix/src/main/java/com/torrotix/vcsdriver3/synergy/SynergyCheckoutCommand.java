/*
 * Runs ccm checkout for the project spec into the work directory, or the current directory when
 * none is set. Then, when reconf resolves to true, it runs ccm reconfigure on the same spec in the
 * same directory, printing each output.
 */
package com.torrotix.vcsdriver3.synergy;

import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Checks out a new working project from the project spec (with its subprojects when recursive),
 * for the release and purpose, into the work directory.
 */
public class SynergyCheckoutCommand extends SynergyCommand {
    private static final long serialVersionUID = 1L;

    private VString release;
    private VString purpose;
    private VString reconf;
    private VString tag;
    private VString versions;

    public SynergyCheckoutCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        CommandLine commandLine = newCcmCommandLine("checkout");
        // getSpec throws before anything runs when no project spec is set; recursion maps to
        // -subprojects here but to -r for reconfigure.
        commandLine.addArgument("-p", getSpec());
        if (recursive) {
            commandLine.addArgument("-subprojects");
        }
        // Release, purpose and versions are each added only when non-null and non-empty, and
        // versions goes out as -to.
        addOption(commandLine, "-release", release);
        addOption(commandLine, "-purpose", purpose);
        addOption(commandLine, "-to", versions);
        commandLine.addArgument("-path", dir.getAbsolutePath());
        println(run(commandLine, dir, null, true));
        // Boolean.valueOf is true only for "true" in any letter case, so values such as "yes" or
        // "1" skip the reconfigure step.
        if (reconf != null && !reconf.isEmpty() && Boolean.valueOf(reconf.getResolvedStr()).booleanValue()) {
            CommandLine reconfigure = newCcmCommandLine("reconfigure");
            reconfigure.addArgument("-p", getSpec());
            if (recursive) {
                reconfigure.addArgument("-r");
            }
            println(run(reconfigure, dir, null, true));
        }
        // The tag only adds a line to the printed output; it is never passed to ccm.
        if (tag != null && !tag.isEmpty()) {
            println("Checked out for " + tag.getResolvedStr());
        }
        return null;
    }

    public void setRelease(VString release) {
        this.release = release;
    }

    public void setPurpose(VString purpose) {
        this.purpose = purpose;
    }

    public void setReconf(VString reconf) {
        this.reconf = reconf;
    }

    public void setTag(VString tag) {
        this.tag = tag;
    }

    public void setVersions(VString versions) {
        this.versions = versions;
    }
}
