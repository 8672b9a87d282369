/*
 * Collects workspaces in the order they are added. getWorkspaces returns the list itself, not a
 * copy, so later additions and changes by callers show through.
 */
package com.torrotix.vcsdriver3.accurev.newworkspace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The workspaces accurev show wspaces listed.
 */
public class AccurevWorkspaceHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<AccurevWorkspace> workspaces = new ArrayList<AccurevWorkspace>();

    public void addWorkspace(AccurevWorkspace workspace) {
        workspaces.add(workspace);
    }

    public List<AccurevWorkspace> getWorkspaces() {
        return workspaces;
    }
}
