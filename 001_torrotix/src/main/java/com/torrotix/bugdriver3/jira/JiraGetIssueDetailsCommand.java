/*
 * Reads each requested key in order and collects the found issues into a Bug array, logging in
 * once beforehand on legacy servers. Missing issues are logged as warnings and left out, so the
 * array can be shorter than the key list.
 */
package com.torrotix.bugdriver3.jira;

import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.MultipleBugOperation;
import com.torrotix.command.CommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Reads the issues with the added keys; returns a Bug[] of those found (a missing issue is
 * skipped).
 */
public class JiraGetIssueDetailsCommand extends JiraCommand implements MultipleBugOperation {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(JiraGetIssueDetailsCommand.class);

    public JiraGetIssueDetailsCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    public Object execute() throws CommandException {
        List<Bug> result = new ArrayList<Bug>();
        // A non-null token is what selects the XML-RPC branch inside the loop.
        String token = isLegacy() ? rpcLogin() : null;
        for (String key : bugIds) {
            // An abort ends the loop and returns the issues read so far.
            if (isAborted()) {
                break;
            }
            Bug bug = null;
            if (token != null) {
                bug = rpcGetIssue(token, key);
            }
            else {
                try {
                    bug = restGetIssue(key);
                }
                catch (CommandException e) {
                    // On REST, only the "Could not locate issue" failure counts as missing,
                    // matched by its message prefix. Any other error ends the whole read.
                    if (!String.valueOf(e.getMessage()).startsWith("Could not locate issue with id")) {
                        throw e;
                    }
                }
            }
            if (bug == null) {
                log.warn("Issue " + key + " not found");
            }
            else {
                result.add(bug);
            }
        }
        return result.toArray(new Bug[result.size()]);
    }
}
