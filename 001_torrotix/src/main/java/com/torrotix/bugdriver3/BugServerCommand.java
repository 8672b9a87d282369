package com.torrotix.bugdriver3;

import com.torrotix.command.var.VString;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Base of the bug server commands that the bug integration steps build: it holds the server URL
 * and credentials, which are resolved where the command runs, and what the commands work on: the
 * issue or issues, the comment and the new issue's fields, each set through the interface of the
 * commands that use it.
 */
public abstract class BugServerCommand extends HttpServerCommand {

    private static final long serialVersionUID = 1L;

    private VString serverUrl;
    private VString userName;
    private VString password;

    /** The issue a SingleBugOperation works on. */
    protected String bugId;

    /** The issues a MultipleBugOperation works on, in the order they were added. */
    protected final List<String> bugIds = new ArrayList<String>();

    /** The comment an AddCommentsCommand adds. */
    protected String commentBody;

    /** The new issue's fields, for the commands that create an issue (CreateIssueCommand). */
    protected String issueProject;
    protected String summary;
    protected String description;
    protected String assignedTo;

    protected BugServerCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setServerUrl(VString serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setUserName(VString userName) {
        this.userName = userName;
    }

    public void setPassword(VString password) {
        this.password = password;
    }

    public void setBugId(String bugId) {
        this.bugId = bugId;
    }

    public void addBugId(String bugId) {
        bugIds.add(bugId);
    }

    public void setCommentBody(String commentBody) {
        this.commentBody = commentBody;
    }

    public void setIssueProject(String issueProject) {
        this.issueProject = issueProject;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    /**
     * @return the user the new issue is assigned to, or null when none is given
     */
    protected String getAssignee() {
        return assignedTo == null || assignedTo.trim().length() == 0 ? null : assignedTo;
    }

    @Override
    protected String getHttpBaseUrl() {
        return resolve(serverUrl);
    }

    @Override
    protected String getHttpUserName() {
        return resolve(userName);
    }

    @Override
    protected String getHttpPassword() {
        return resolve(password);
    }

    private static String resolve(VString value) {
        return value == null ? null : value.getResolvedStr();
    }
}
