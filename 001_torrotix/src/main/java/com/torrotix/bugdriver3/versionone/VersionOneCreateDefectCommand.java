/*
 * Builds a Defect asset from the set fields and the inherited summary, description, issueProject
 * and assignedTo. It posts the asset to the Defect endpoint and returns the oid of the answer.
 * Plain attributes go through set and references through relate; set drops null values, and relate
 * drops null and blank ones.
 */
package com.torrotix.bugdriver3.versionone;

import com.torrotix.bugdriver3.CreateIssueCommand;
import com.torrotix.command.CommandException;

import java.util.Set;

import org.jdom.Element;

/**
 * Creates a defect in a project (Scope); returns its oid. Scope, team, theme, timebox and owner
 * are given by oid or by their number.
 */
public class VersionOneCreateDefectCommand extends VersionOneCommand implements CreateIssueCommand {

    private static final long serialVersionUID = 1L;

    private String team;
    private String theme;
    private String timebox;
    private String fixedInBuild;

    public VersionOneCreateDefectCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setTimebox(String timebox) {
        this.timebox = timebox;
    }

    public void setFixedInBuild(String fixedInBuild) {
        this.fixedInBuild = fixedInBuild;
    }

    @Override
    public Object execute() throws CommandException {
        Element defect = new Element("Asset");
        set(defect, "Name", summary);
        set(defect, "Description", description);
        set(defect, "FixedInBuild", fixedInBuild);
        // A value without a colon gets the type as prefix, so project 1001 becomes Scope:1001,
        // while Scope:1001 is sent unchanged.
        relate(defect, "Scope", "set", "Scope", issueProject);
        relate(defect, "Team", "set", "Team", team);
        relate(defect, "Parent", "set", "Theme", theme);
        relate(defect, "Timebox", "set", "Timebox", timebox);
        // Owners uses act add rather than set, so the assignee, as Member:..., is added to the
        // owner list.
        relate(defect, "Owners", "add", "Member", assignedTo);
        String id = oid(post(DATA + "/Defect", defect));
        println("Created VersionOne defect " + id);
        return id;
    }
}
