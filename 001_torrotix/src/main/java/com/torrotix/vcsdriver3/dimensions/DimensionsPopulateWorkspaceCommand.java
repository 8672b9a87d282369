/*
 * Downloads files into the work directory with one dmcli DOWNLOAD command. It takes the named
 * baseline when one is set and the workset otherwise, and overwrites files that are already there.
 */
package com.torrotix.vcsdriver3.dimensions;

import com.torrotix.command.CommandException;

import java.io.File;
import java.util.Set;

/**
 * Downloads the workset's files (the baseline's when one is given) into the work directory,
 * overwriting local files.
 */
public class DimensionsPopulateWorkspaceCommand extends DimensionsCommand {
    private static final long serialVersionUID = 1L;

    private String baselineName;

    public DimensionsPopulateWorkspaceCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // With no work directory, the current directory serves both as the download target and as
        // the directory dmcli runs in.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        StringBuilder command = new StringBuilder("DOWNLOAD");
        // A baseline name replaces the workset option entirely, so the two are never sent
        // together.
        if (baselineName != null && baselineName.length() > 0) {
            command.append(" /BASELINE=\"").append(baselineName).append("\"");
        }
        else {
            command.append(" /WORKSET=\"").append(getWorksetSpec()).append("\"");
        }
        // The absolute path gives dmcli a full target path rather than a relative one.
        command.append(" /USER_DIRECTORY=\"").append(dir.getAbsolutePath()).append("\" /OVERWRITE");
        println(runDmcli(command.toString(), dir));
        return null;
    }

    public void setBaselineName(String baselineName) {
        this.baselineName = baselineName;
    }
}
