/*
 * Builds a Rally defect from the fields the setters fill and posts it to the create endpoint,
 * returning the FormattedID of the created object. The setters may run in any order before
 * execute. Execute first gets a token from authorize(), then sends one write with the defect
 * wrapped under a Defect key, and reads the Object entry of the answer.
 */
package com.torrotix.bugdriver3.rally;

import com.torrotix.command.CommandException;

import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/**
 * Creates a defect in a project; returns its FormattedID. The project and requirement are given
 * by ObjectID.
 */
public class RallyCreateIssueCommand extends RallyCommand {

    private static final long serialVersionUID = 1L;

    /**
     * ObjectID of the project, which execute turns into a reference: 123 becomes /project/123.
     */
    private String projectKey;
    private String name;
    private String description;
    private String submittedBy;
    private String foundInBuild;
    private String environment;
    private String priorityId;
    private String requirementKey;
    private String severityId;
    private String state;

    public RallyCreateIssueCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubmittedBy(String submittedBy) {
        this.submittedBy = submittedBy;
    }

    public void setFoundInBuild(String foundInBuild) {
        this.foundInBuild = foundInBuild;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setPriorityId(String priorityId) {
        this.priorityId = priorityId;
    }

    public void setRequirementKey(String requirementKey) {
        this.requirementKey = requirementKey;
    }

    public void setSeverityId(String severityId) {
        this.severityId = severityId;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public Object execute() throws CommandException {
        String token = authorize();
        // The reference keys (Project, SubmittedBy, Requirement) get their path prefix only when
        // set, so an unset key stays null instead of becoming a path such as /project/null.
        JSONObject defect = obj(
                "Project", projectKey == null ? null : "/project/" + projectKey,
                "Name", name,
                "Description", description,
                "SubmittedBy", submittedBy == null ? null : "/user/" + submittedBy,
                "FoundInBuild", foundInBuild,
                "Environment", environment,
                "Priority", priorityId,
                "Requirement", requirementKey == null ? null : "/hierarchicalrequirement/" + requirementKey,
                "Severity", severityId,
                "State", state);
        JSONObject created = write(WSAPI + "/defect/create", token, obj("Defect", defect)).optJSONObject("Object");
        // When the answer has no Object, or that Object lacks FormattedID, the id is null; this
        // null is printed and returned and no exception is raised.
        String id = created == null ? null : created.optString("FormattedID", null);
        println("Created Rally defect " + id);
        return id;
    }
}
