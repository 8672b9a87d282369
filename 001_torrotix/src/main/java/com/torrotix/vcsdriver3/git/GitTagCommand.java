/*
 * Creates a git tag in the clone, annotated with the message when one is given. The tag goes on
 * the named revision, or on HEAD by git's default when none is named. Git's output is printed and
 * null returned.
 */
package com.torrotix.vcsdriver3.git;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Tags a revision (the checked-out one when none is given), annotated when a message is given.
 */
public class GitTagCommand extends GitCommand {
    private static final long serialVersionUID = 1L;

    private String tagName;
    private String message;
    private String revision;

    public GitTagCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // A null or empty tag name fails before git starts.
        if (tagName == null || tagName.length() == 0) {
            throw new CommandException("No tag name given");
        }
        CommandLine commandLine = newGitCommandLine("tag");
        // An empty message counts as none and gives a lightweight tag; -a with -m makes an
        // annotated tag that carries the message.
        if (message != null && message.length() > 0) {
            commandLine.addArgument("-a");
            commandLine.addArgument("-m", message);
        }
        commandLine.addArgument(tagName);
        // The revision follows the tag name, as git tag expects; without it, git tags HEAD.
        if (revision != null && revision.length() > 0) {
            commandLine.addArgument(revision);
        }
        println(run(commandLine));
        return null;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
