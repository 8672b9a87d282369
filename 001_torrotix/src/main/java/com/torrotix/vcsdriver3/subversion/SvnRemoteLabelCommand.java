/*
 * Builds one svn copy from a repository URL to the label below the tags URL, with no working copy
 * involved, and prints svn's output.
 */
package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Set;

/**
 * Labels the module in the repository, without a working copy: copies to the label below the tags
 * URL the existing label named by replaceLabel, else the module URL at replaceRevision, else at the
 * date, else at HEAD.
 */
public class SvnRemoteLabelCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;
    private String replaceLabel;
    private String replaceRevision;
    private Date date;

    public SvnRemoteLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        // Both URLs are checked up front, so the repository URL is required even when the copy
        // source is an existing label.
        if (getTagsUrl() == null || getUrl() == null) {
            throw new CommandException("The repository and tags URLs are required");
        }
        CommandLine commandLine = newSvnCommandLine("copy");
        commandLine.addArgument("-m", message == null ? "" : message);
        // An existing label is copied as it stands: no -r is added, so replaceRevision and the
        // date are ignored.
        if (replaceLabel != null && replaceLabel.length() > 0) {
            commandLine.addArgument(join(getTagsUrl(), replaceLabel));
        }
        else {
            // Otherwise a non-empty replaceRevision wins over the date, which toRevision turns
            // into a {...Z} UTC revision; with neither, svn copies the repository URL at HEAD.
            if (replaceRevision != null && replaceRevision.length() > 0) {
                commandLine.addArgument("-r", replaceRevision);
            }
            else if (date != null) {
                commandLine.addArgument("-r", toRevision(date));
            }
            commandLine.addArgument(getUrl());
        }
        // The destination always comes last, after the source and any -r; a null message has
        // already gone out as an empty -m.
        commandLine.addArgument(join(getTagsUrl(), label));
        println(run(commandLine, null, null, true));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReplaceLabel(String replaceLabel) {
        this.replaceLabel = replaceLabel;
    }

    public void setReplaceRevision(String replaceRevision) {
        this.replaceRevision = replaceRevision;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
