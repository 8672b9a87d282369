/*
 * Appends a comment to one AccuWork issue and sets extra fields on it, all through an
 * AccuWorkClient. execute logs in, reads the issue with queryIssues and picks the text field to
 * extend. It then builds a fresh issue element that carries only issueNum, the extended text and
 * any matched extra fields, and hands it to modifyIssue. execute reads every value the setters
 * store, so the setters run first.
 */
package com.torrotix.bugdriver3.accuwork;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Adds a comment to one issue through the agent's AccuRev client: the comment is appended to the
 * issue's "comments" field (its "description" when it has none), and each additional
 * "name=value" form field is set on the issue.
 */
public class AccuWorkAddCommentCommand extends Command {

    private static final long serialVersionUID = 1L;

    private String issueDB;
    private String userName;
    private String password;
    private String id;
    private String comment;
    private String[] additionalFormFields = new String[0];

    public AccuWorkAddCommentCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setIssueDB(String issueDB) {
        this.issueDB = issueDB;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAdditionalFormFields(String[] additionalFormFields) {
        // The array is cloned so later changes by the caller do not reach the command. Null
        // becomes an empty array, so the loop in execute needs no null check.
        this.additionalFormFields = additionalFormFields == null ? new String[0] : additionalFormFields.clone();
    }

    @Override
    public Object execute() throws CommandException {
        AccuWorkClient client = new AccuWorkClient(issueDB);
        client.login(userName, password);
        List<Element> found = client.queryIssues(Collections.singletonList(id));
        if (found.isEmpty()) {
            throw new CommandException("Could not locate issue with id " + id);
        }
        Element current = found.get(0);
        // comments is chosen over description when both exist. The new element copies the chosen
        // field's name and fid, so the text is written back to that same field.
        Element target = current.getChild("comments") != null ? current.getChild("comments") : current.getChild("description");
        if (target == null) {
            throw new CommandException("Issue " + id + " has no comments or description field");
        }
        Element issue = new Element("issue");
        issue.addContent(new Element("issueNum").setAttribute("fid", "1").setText(id));
        String old = target.getText();
        // An empty old text gets the comment alone; otherwise, for example, old text "a" and
        // comment "b" give "a\nb".
        issue.addContent(field(target, old == null || old.length() == 0 ? comment : old + "\n" + comment));
        for (String formField : additionalFormFields) {
            int eq = formField.indexOf('=');
            // Only entries with a name before '=' (eq > 0) that matches a child of the read issue
            // are sent. For example, "status=Closed" sets the status field with its fid, while
            // "=x" or an unknown name is skipped without error. Only the name is trimmed; the
            // value keeps its spaces.
            Element existing = eq > 0 ? current.getChild(formField.substring(0, eq).trim()) : null;
            if (existing != null) {
                issue.addContent(field(existing, formField.substring(eq + 1)));
            }
        }
        client.modifyIssue(issue);
        return null;
    }

    private static Element field(Element template, String value) {
        // Copies the field's name and fid attribute from the issue as read, so the request names
        // the same field the server reported.
        return new Element(template.getName()).setAttribute("fid", template.getAttributeValue("fid")).setText(value);
    }
}
