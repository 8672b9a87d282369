/*
 * Picks one target, the tag below the tags URL or else the repository URL, runs svn info on it,
 * echoes the output and turns each "Key: value" line into a property. When no tag is given, the
 * target can be pinned to a revision or a date.
 */
package com.torrotix.vcsdriver3.subversion;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Date;
import java.util.Properties;
import java.util.Set;

/**
 * Runs svn info on the module (or its tag) and returns the lines of its output as Properties
 * ("URL", "Repository Root", "Revision", "Last Changed Date", ...).
 */
public class SvnGetInfoCommand extends SvnCommand {
    private static final long serialVersionUID = 1L;

    private String moduleUrl;
    private String tag;
    private String revision;
    private Date workspaceDate;

    public SvnGetInfoCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        String target = tag != null && tag.length() > 0 ? join(getTagsUrl(), tag) : getUrl();
        // With no tag and no repository URL the target is null, and the command fails before svn
        // runs.
        if (target == null) {
            throw new CommandException("No repository URL to get the info of");
        }
        CommandLine commandLine = newSvnCommandLine("info");
        // Revision and workspace date apply only to the repository URL, never to a tag; a
        // non-empty revision wins over the date, which toRevision turns into a {...Z} UTC
        // revision.
        if (tag == null || tag.length() == 0) {
            if (revision != null && revision.length() > 0) {
                commandLine.addArgument("-r", revision);
            }
            else if (workspaceDate != null) {
                commandLine.addArgument("-r", toRevision(workspaceDate));
            }
        }
        commandLine.addArgument(target);
        String output = run(commandLine, null, null, true);
        println(output);

        Properties result = new Properties();
        for (String line : output.split("\r?\n")) {
            // Only the first ": " splits a line, so "Last Changed Rev: 42" gives key "Last Changed
            // Rev" and value "42". Lines without it, or starting with it, are skipped, and a
            // repeated key keeps its last value.
            int colon = line.indexOf(": ");
            if (colon > 0) {
                result.setProperty(line.substring(0, colon).trim(), line.substring(colon + 2).trim());
            }
        }
        return result;
    }

    public String getModuleUrl() {
        return moduleUrl;
    }

    public void setModuleUrl(String moduleUrl) {
        this.moduleUrl = moduleUrl;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the fixed revision to get the info of, or null
     */
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setWorkspaceDate(Date workspaceDate) {
        this.workspaceDate = workspaceDate;
    }
}
