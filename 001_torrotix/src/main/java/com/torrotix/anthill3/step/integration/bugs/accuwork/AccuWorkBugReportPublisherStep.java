/*
 * Feeds AccuWork issues into the generic bug report publisher, whose base step drives the report.
 * This subclass supplies the AccuWork settings singleton as the bug server, a get-issue-details
 * command bound to the resolved issue database, and the report template. It also maps an issue's
 * field map (issueNum, shortDescription, type, status, description) onto an Issue and fills the
 * AccuRev depot into issue URLs.
 */
package com.torrotix.anthill3.step.integration.bugs.accuwork;

import com.torrotix.anthill3.domain.integration.bugs.accuwork.AccuWorkBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.integration.issues.IssueTracker;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.repository.accurev.AccurevRepository;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.AccuWorkSettings;
import com.torrotix.anthill3.domain.singleton.bugs.accuwork.AccuWorkSettingsFactory;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.source.accurev.newworkspace.AccurevSourceConfig;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.helpers.SourceConfigLookup;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.accuwork.AccuWorkGetIssueDetailsCommand;
import com.torrotix.bugdriver3.accuwork.AccuWorkIssue;

import java.io.InputStream;
import java.util.Set;

import org.apache.axis.utils.StringUtils;

public class AccuWorkBugReportPublisherStep extends BugReportPublisherStep {
    private static final long serialVersionUID = 1L;

    public AccuWorkBugReportPublisherStep(AccuWorkBugReportIntegration integration) {
        super(integration);
    }

    /**
     * Performs no checks before execution.
     */
    @Override
    public void validateReadyForExecution() {
    }

    @Override
    protected BugServerCommand createCommand() {
        AccuWorkSettings settings;
        // The checked PersistenceException from getBugServer is rethrown unchecked because this
        // override declares no checked exceptions.
        try {
            settings = (AccuWorkSettings) getBugServer();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // A stored password takes precedence; the script is resolved only when the stored value is
        // null or empty.
        String password = settings.getPassword();
        if (settings.getPasswordScript() != null && (password == null || password.length() == 0)) {
            password = resolve(settings.getPasswordScript());
        }
        
        // The chosen password joins the secure value set that is passed to the command.
        Set<String> secureValues = ParameterResolver
                .getSecurePropertyValues();
        secureValues.add(password);
        
        AccuWorkGetIssueDetailsCommand result =
                new AccuWorkGetIssueDetailsCommand(secureValues);
        
        result.setIssueDB(resolve(settings.getIssueDB()));
        return result;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        AccuWorkSettings accuWorkSettings = AccuWorkSettingsFactory.getInstance().restore();
        return accuWorkSettings;
    }

    @Override
    protected String getBugId(Object b) {
        // The issue number is read from the issueNum entry of the issue's field map.
        AccuWorkIssue issue = (AccuWorkIssue) b;
        return (String)issue.getFields().get("issueNum");
    }

    @Override
    protected InputStream getTemplateStream() {
        // The resource is looked up relative to AccuWorkBugReportIntegration's package, not this
        // class; a missing resource gives null.
        InputStream templateStream = AccuWorkBugReportIntegration.class
                .getResourceAsStream("accuWorkBugReport.vm"); //$NON-NLS-1$
        return templateStream;
    }

    @Override
    protected void populateIssue(Issue issue, Object b) {
        AccuWorkIssue bug = (AccuWorkIssue) b;
        String name = (String)bug.getFields().get("shortDescription");
        // An issue without a short description is named after its number, so issueNum 17 gives
        // "Issue [17]".
        if ( name == null ) {
            name = "Issue [" + (String)bug.getFields().get("issueNum") + "]";
        }
        issue.setName(name);

        issue.setType((String)bug.getFields().get("type"));
        issue.setStatus((String)bug.getFields().get("status"));
        
        String description = (String)bug.getFields().get("description");
        // The description falls back to the short description and then to an empty string, so it
        // is never set to null.
        if ( description == null ) {
            description = (String)bug.getFields().get("shortDescription");
            if ( description == null ) {
                description = "";
            }
        }
        issue.setDescription(description);
    }
    
    @Override
    protected String getIssueUrl(IssueTracker issueTracker, String issueId)
        throws PersistenceException {
        String issueUrl = super.getIssueUrl(issueTracker, issueId);
        // Depot substitution happens only when both the issue id and the base URL are non-empty.
        if (!StringUtils.isEmpty(issueId) && !StringUtils.isEmpty(issueUrl)) {
            // replace ${depot} in the issue URL with the current AccuRev depot
            SourceConfig<?> sourceConfig = SourceConfigLookup.getCurrent();
            // Only an AccuRev source config carries a depot; for any other config the base URL is
            // returned unchanged.
            if (sourceConfig instanceof AccurevSourceConfig) {
                AccurevSourceConfig accurevSourceConfig = (AccurevSourceConfig) sourceConfig;
                AccurevRepository repository = accurevSourceConfig.getRepository();
                String depot = repository.getDepot();
                if (!StringUtils.isEmpty(depot)) {
                    // Every occurrence of ${depot} is replaced, so "${depot}/42" with depot Main
                    // becomes "Main/42".
                    issueUrl = issueUrl.replace("${depot}", depot);
                }
            }
        }
        return issueUrl;
    }
}
