/*
 * Builds one hg tag command line from the tag name and the optional revision and message set
 * through the setters, then runs it and prints hg's output. execute returns null, and it fails
 * before hg is started when no name is set.
 */
package com.torrotix.vcsdriver3.mercurial;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Tags a revision (the working directory's parent when none is given), replacing a tag of the
 * same name.
 */
public class MercurialTagCommand extends MercurialCommand {
    private static final long serialVersionUID = 1L;

    private String tagName;
    private String revision;
    private String message;

    public MercurialTagCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The name is checked before any command line is built, so a missing name costs no hg
        // process.
        if (tagName == null || tagName.length() == 0) {
            throw new CommandException("No tag name given");
        }
        CommandLine commandLine = newHgCommandLine("tag");
        // -f lets hg move a tag that already exists to the new revision instead of failing.
        commandLine.addArgument("-f");
        // With a null or empty revision, -r is left out and hg tags the working directory's
        // parent.
        if (revision != null && revision.length() > 0) {
            commandLine.addArgument("-r", revision);
        }
        if (message != null && message.length() > 0) {
            commandLine.addArgument("-m", message);
        }
        commandLine.addArgument(tagName);
        println(run(commandLine));
        return null;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
