package com.torrotix.bugdriver3;

/**
 * A bug server command that creates an issue; its execution returns the new issue's id.
 */
public interface CreateIssueCommand {

    public void setIssueProject(String issueProject);

    public void setSummary(String summary);

    public void setDescription(String description);

    public void setAssignedTo(String assignedTo);
}
