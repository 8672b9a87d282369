/*
 * Changes the State of one defect. requireArtifact resolves the key first, then a token is fetched
 * and one write goes to the artifact's own ref path.
 */
package com.torrotix.bugdriver3.rally;

import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Sets the state of one defect.
 */
public class RallyUpdateIssueDetailsCommand extends RallyCommand {

    private static final long serialVersionUID = 1L;

    private String defectKey;
    private String newStatus;

    public RallyUpdateIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setDefectKey(String defectKey) {
        this.defectKey = defectKey;
    }

    public void setNewStatus(String newStatus) {
        this.newStatus = newStatus;
    }

    @Override
    public Object execute() throws CommandException {
        JSONObject artifact = requireArtifact(defectKey);
        String token = authorize();
        // The body is keyed by the _type the lookup returned, so the same code serves whatever
        // type the key resolves to.
        write(refPath(artifact), token, obj(artifact.optString("_type"), obj("State", newStatus)));
        return null;
    }
}
