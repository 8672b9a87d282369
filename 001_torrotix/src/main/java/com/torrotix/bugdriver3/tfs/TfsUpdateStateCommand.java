/*
 * Sets System.State and System.Reason of one work item with one JSON patch sent as a PATCH to its
 * item path.
 */
package com.torrotix.bugdriver3.tfs;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Sets the state and reason of one work item.
 */
public class TfsUpdateStateCommand extends TfsCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String state;
    private String reason;

    public TfsUpdateStateCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public Object execute() throws CommandException {
        // patch drops null values, so leaving reason unset sends only the state. With both unset
        // the patch is the empty array [].
        requestIssue(bugId, "PATCH", itemPath(bugId), PATCH_TYPE,
                patch("System.State", state, "System.Reason", reason));
        return null;
    }
}
