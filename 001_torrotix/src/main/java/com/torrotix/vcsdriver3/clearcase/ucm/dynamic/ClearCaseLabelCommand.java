package com.torrotix.vcsdriver3.clearcase.ucm.dynamic;

import com.torrotix.command.CommandException;
import com.torrotix.shell.CommandLine;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Makes a baseline of the view's stream (of the components when given), even without changes
 * when asked; labelBehavior gives its kind (full or incremental).
 */
public class ClearCaseLabelCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    private String components;
    private boolean forceBaselineOnNoChanges;
    private String labelBehavior;
    private String alternateViewName;

    public ClearCaseLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        if (label == null || label.length() == 0) {
            throw new CommandException("No baseline name given");
        }
        CommandLine commandLine = newCleartoolCommandLine("mkbl");
        String view = alternateViewName != null && alternateViewName.length() > 0 ? alternateViewName : text(viewName);
        if (view != null) {
            commandLine.addArgument("-view", view);
        }
        if (components != null && components.trim().length() > 0) {
            commandLine.addArgument("-component", components.trim());
        }
        if (forceBaselineOnNoChanges) {
            commandLine.addArgument("-identical");
        }
        if (labelBehavior != null && labelBehavior.length() > 0) {
            commandLine.addArgument(labelBehavior.startsWith("-") ? labelBehavior : "-" + labelBehavior.toLowerCase());
        }
        if (message != null && message.length() > 0) {
            commandLine.addArgument("-c", message);
        }
        else {
            commandLine.addArgument("-nc");
        }
        commandLine.addArgument(label);
        println(run(commandLine, getViewDir(), null, true));
        return null;
    }

    public void setComponents(String components) {
        this.components = components;
    }

    public void setForceBaselineOnNoChanges(boolean forceBaselineOnNoChanges) {
        this.forceBaselineOnNoChanges = forceBaselineOnNoChanges;
    }

    public void setLabelBehavior(String labelBehavior) {
        this.labelBehavior = labelBehavior;
    }

    public void setAlternateViewName(String alternateViewName) {
        this.alternateViewName = alternateViewName;
    }
}
