/*
 * Sets one defect's status with a PUT of an entity holding only the status field, after the
 * sign-in request.
 */
package com.torrotix.bugdriver3.mqc;

import com.torrotix.bugdriver3.SingleBugOperation;
import com.torrotix.command.CommandException;

import java.util.Set;

/**
 * Sets the status of one defect.
 */
public class QualityCenterUpdateStatusCommand extends QualityCenterCommand implements SingleBugOperation {

    private static final long serialVersionUID = 1L;

    private String status;

    public QualityCenterUpdateStatusCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Object execute() throws CommandException {
        authenticate();
        // If no status was set, entity drops the null value and the PUT carries an empty Fields
        // element.
        requestIssue(bugId, "PUT", defectsPath() + "/" + enc(bugId), "application/xml",
                xmlText(entity(map("status", status))));
        return null;
    }
}
