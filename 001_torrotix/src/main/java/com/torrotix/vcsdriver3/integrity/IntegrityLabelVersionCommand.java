/*
 * Creates an si checkpoint on the sandbox's project carrying the label, with the message as its
 * description when one is set. It prints the output and returns null.
 */
package com.torrotix.vcsdriver3.integrity;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;

import java.util.Set;

/**
 * Labels the sandbox's project by a checkpoint carrying the label, described by the message.
 */
public class IntegrityLabelVersionCommand extends IntegrityCommand {
    private static final long serialVersionUID = 1L;

    private String label;
    private String message;

    public IntegrityLabelVersionCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        // The label is required; a null or empty label fails before si is run.
        if (label == null || label.length() == 0) {
            throw new CommandException("No label given");
        }
        CommandLine commandLine = newSiCommandLine("checkpoint");
        commandLine.addArgument("--label=" + label);
        if (message != null && message.length() > 0) {
            commandLine.addArgument("--description=" + message);
        }
        // The checkpoint reaches the project through the sandbox file's absolute path, which
        // getSandboxFile builds from the work directory and the project file name.
        commandLine.addArgument("--sandbox=" + getSandboxFile().getAbsolutePath());
        println(run(commandLine));
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
