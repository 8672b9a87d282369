/*
 * Copies a working copy to the URL made of the tags URL and the label, with the message, after
 * checking that both the label and the tags URL are set.
 */
package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.io.File;
import java.util.Set;

/**
 * Labels the checked-out working copy: copies it, at the revisions it holds, to the label below
 * the tags URL.
 */
public class SvnLabelVersionCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;
    private File workspace;

    public SvnLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        if (getTagsUrl() == null) {
            throw new CommandException("No tags URL given");
        }
        File source = getWorkDirFile();
        if (workspace != null) {
            // An absolute workspace, or any workspace when there is no work directory, is used as
            // is, and a relative one is resolved below the work directory; with neither set, svn
            // copies ".".
            source = source == null || workspace.isAbsolute() ? workspace : new File(source, workspace.getPath());
        }
        CommandLine commandLine = newSvnCommandLine("copy");
        // A null message becomes an empty -m value.
        commandLine.addArgument("-m", message == null ? "" : message);
        commandLine.addArgument(source == null ? "." : source.getPath());
        commandLine.addArgument(join(getTagsUrl(), label));
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setWorkspace(File workspace) {
        this.workspace = workspace;
    }
}
