/*
 * Passes a global flag and a list of VOB names to the inherited applyLabel and returns null.
 * execute reads both fields as they stand, so the setters must run first.
 */
package com.torrotix.vcsdriver3.clearcase.base.snapshot;

import com.torrotix.command.CommandException;
import com.torrotix.vcsdriver3.clearcase.ClearCaseCommand;

import java.util.Set;

/**
 * Labels the versions the view selects below the load rules.
 */
public class ClearCaseLabelCommand extends ClearCaseCommand {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, and labelVobNames stays null if its setter is never called.
     */
    private boolean labelGlobal;
    private String[] labelVobNames;

    public ClearCaseLabelCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        applyLabel(labelGlobal, labelVobNames);
        return null;
    }

    public void setLabelGlobal(boolean labelGlobal) {
        this.labelGlobal = labelGlobal;
    }

    public void setLabelVobNames(String[] labelVobNames) {
        this.labelVobNames = labelVobNames;
    }
}
