/*
 * Assembles the config spec text in memory and can compare it with the view's current spec from
 * cleartool catcs. It then writes the spec to a temporary file and applies it with cleartool setcs
 * -force in the view directory. The spec reads the setter fields and the inherited label, so all
 * of them must be set before execute.
 */
package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Sets the view's config spec: the given one, led by a rule selecting the label when one is given,
 * and limited to the versions of the workspace date when one is given. With checkNewConfigSpec the
 * spec is only set when it differs from the view's current one.
 */
public class ClearCaseSetConfigSpecCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    private String configSpec;
    private Date workspaceDate;
    private boolean checkNewConfigSpec;

    public ClearCaseSetConfigSpecCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        StringBuilder spec = new StringBuilder();
        // With label L and a date, the text becomes the lines element * L -nocheckout, time
        // <date>, the trimmed spec, and end time, in that order.
        if (label != null && label.length() > 0) {
            spec.append("element * ").append(label).append(" -nocheckout\n");
        }
        if (workspaceDate != null) {
            spec.append("time ").append(toClearCaseDate(workspaceDate)).append("\n");
        }
        // A null spec adds only an empty line, so the text always ends with a newline.
        spec.append(configSpec == null ? "" : configSpec.trim()).append("\n");
        if (workspaceDate != null) {
            spec.append("end time\n");
        }

        File viewDir = getViewDir();
        if (checkNewConfigSpec) {
            String current = run(newCleartoolCommandLine("catcs"), viewDir, null, true);
            // Both sides are trimmed, so a difference only in leading or trailing whitespace or
            // newlines does not trigger setcs.
            if (current.trim().equals(spec.toString().trim())) {
                println("The config spec has not changed");
                return null;
            }
        }
        File specFile;
        try {
            // The spec file is written as UTF-8; a failure while writing is wrapped in a
            // CommandException before cleartool is called.
            specFile = File.createTempFile("configspec", ".txt");
            FileUtils.writeStringToFile(specFile, spec.toString(), "UTF-8");
        }
        catch (IOException e) {
            throw new CommandException("Unable to write the config spec: " + e.getMessage(), e);
        }
        try {
            CommandLine commandLine = newCleartoolCommandLine("setcs");
            commandLine.addArgument("-force");
            commandLine.addArgument(specFile.getAbsolutePath());
            println(run(commandLine, viewDir, null, true));
        }
        finally {
            specFile.delete();
        }
        return null;
    }

    public void setConfigSpec(String configSpec) {
        this.configSpec = configSpec;
    }

    public void setWorkspaceDate(Date workspaceDate) {
        this.workspaceDate = workspaceDate;
    }

    public void setCheckNewConfigSpec(boolean checkNewConfigSpec) {
        this.checkNewConfigSpec = checkNewConfigSpec;
    }
}
