/*
 * For each issue in the map, runs one pcli get per file revision that the issue lists, into the
 * work directory. Two issues with two files each therefore make four runs. An explicit -r revision
 * replaces the label or branch selection the other commands use.
 */
package com.torrotix.vcsdriver3.pvcs;

import com.torrotix.bugdriver3.IssueFileAssociationMap;
import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Gets into the work directory exactly the file revisions the issues name (the issue to file
 * revision map a tracker query made).
 */
public class PVCSPopulateWorkspaceWithRevisionsCommand extends PVCSCommand {
    private static final long serialVersionUID = 1L;

    private String basePath;
    private IssueFileAssociationMap issueFileAssociationMap;

    public PVCSPopulateWorkspaceWithRevisionsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The map must be set before execute. Without it, nothing is fetched and an error is
        // raised.
        if (issueFileAssociationMap == null) {
            throw new CommandException("No issue file revisions given");
        }
        // A null work directory falls back to ".". The same directory is the -a target and the run
        // directory for every get.
        File dir = getWorkDirFile() == null ? new File(".") : getWorkDirFile();
        for (String issueId : issueFileAssociationMap.getIssueIds()) {
            // A file that several issues name is fetched once for each of those issues.
            for (Map.Entry<String, String> entry : issueFileAssociationMap.getFileRevisions(issueId).entrySet()) {
                println("Issue " + issueId + ": " + entry.getKey() + " revision " + entry.getValue());
                CommandLine commandLine = newPcliCommandLine("get");
                commandLine.addArgument("-z");
                commandLine.addArgument("-o");
                commandLine.addArgument("-a" + dir.getAbsolutePath());
                if (basePath != null && basePath.length() > 0) {
                    commandLine.addArgument("-bp" + basePath);
                }
                // File f with revision 1.4 gives "-r1.4" followed by the file name as the last
                // argument.
                commandLine.addArgument("-r" + entry.getValue());
                commandLine.addArgument(entry.getKey());
                println(run(commandLine, dir, null, true));
            }
        }
        return null;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setIssueFileAssociationMap(IssueFileAssociationMap issueFileAssociationMap) {
        this.issueFileAssociationMap = issueFileAssociationMap;
    }
}
