/*
 * Looks up issues by number through AccuWorkClient and copies each returned issue element's
 * children into an AccuWorkIssue as field name to text. The numbers come from the inherited bugIds
 * list. The credentials come from getHttpUserName and getHttpPassword.
 */
package com.torrotix.bugdriver3.accuwork;

import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

/**
 * Reads the issues with the added numbers from an issue database through the agent's AccuRev
 * client; returns an AccuWorkIssue[] of those found.
 */
public class AccuWorkGetIssueDetailsCommand extends BugServerCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    private String issueDB;

    public AccuWorkGetIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    public void setIssueDB(String issueDB) {
        this.issueDB = issueDB;
    }

    @Override
    public Object execute() throws CommandException {
        List<AccuWorkIssue> result = new ArrayList<AccuWorkIssue>();
        // With no numbers, no accurev process runs and an empty array is returned.
        if (!bugIds.isEmpty()) {
            AccuWorkClient client = new AccuWorkClient(issueDB);
            client.login(getHttpUserName(), getHttpPassword());
            for (Element element : client.queryIssues(bugIds)) {
                AccuWorkIssue issue = new AccuWorkIssue();
                for (Object o : element.getChildren()) {
                    Element field = (Element) o;
                    // A field name seen twice keeps the last text but its first position, since
                    // the map is a LinkedHashMap.
                    issue.getFields().put(field.getName(), field.getText());
                }
                result.add(issue);
            }
        }
        return result.toArray(new AccuWorkIssue[result.size()]);
    }
}
