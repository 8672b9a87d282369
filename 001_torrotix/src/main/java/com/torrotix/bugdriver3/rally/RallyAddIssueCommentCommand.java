/*
 * Adds a conversation post to one Rally artifact. It looks up the artifact by id, gets a write
 * token, then creates the post pointing at the artifact's path.
 */
package com.torrotix.bugdriver3.rally;

import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Adds a discussion post to one artifact.
 */
public class RallyAddIssueCommentCommand extends RallyCommand {

    private static final long serialVersionUID = 1L;

    private String objectId;
    private String comment;

    public RallyAddIssueCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public Object execute() throws CommandException {
        // Looked up first, so an unknown id fails with "Could not locate issue" before any token
        // is requested. The found artifact supplies the type and ObjectID for the post's
        // reference.
        JSONObject artifact = requireArtifact(objectId);
        String token = authorize();
        write(WSAPI + "/conversationpost/create", token,
                obj("ConversationPost", obj("Artifact", refPath(artifact), "Text", comment)));
        return null;
    }
}
