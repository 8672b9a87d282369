/*
 * Adapts the inherited bug report publisher to Quality Center. createCommand builds a
 * defect-details command for the resolved project and domain and keeps it in the inherited command
 * field. getTemplateStream supplies the report template, and getBugId and populateIssue read each
 * returned QualityCenterBug, turning its HTML description into plain text for the report Issue.
 * Objects of any other type are skipped: getBugId gives null and populateIssue leaves the Issue
 * untouched.
 */
package com.torrotix.anthill3.step.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.mqc.QualityCenterBugReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.mqc.QualityCenterBug;
import com.torrotix.bugdriver3.mqc.QualityCenterDefectDetailsCommand;
import com.torrotix.command.var.VString;

import java.io.InputStream;

public class QualityCenterBugReportPublisherStep extends BugReportPublisherStep {
    
    /**
     * 
     * Constructor for the Report Publisher Step.
     * 
     * @param integration The report integration.
     */
    public QualityCenterBugReportPublisherStep(QualityCenterBugReportIntegration integration) {
        super(integration);
    }
    
    /**
     * The secure property values go to the command's constructor. The project and domain names are
     * resolved through ParameterResolver before being wrapped in VString.
     */
    @Override
    protected BugServerCommand createCommand() {
        QualityCenterDefectDetailsCommand bugReportCommand = new QualityCenterDefectDetailsCommand(
                ParameterResolver.getSecurePropertyValues());
        
        QualityCenterBugReportIntegration bugReportIntegration = 
            (QualityCenterBugReportIntegration)integration;
        
        String projectName = ParameterResolver.resolve(bugReportIntegration.getProjectName());
        bugReportCommand.setProject(new VString(projectName));

        String domainName = ParameterResolver.resolve(bugReportIntegration.getDomainName());
        bugReportCommand.setDomain(new VString(domainName));
        
        // Storing the command in the inherited field as well as returning it keeps both pointing
        // at the same instance.
        command = bugReportCommand;
        return command;
    }

    /**
     * Restores the Quality Center server settings from their factory; the null start value is
     * overwritten straight away.
     */
    @Override
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = null;
        
        result = QualityCenterServerFactory.getInstance().restore();

        return result;
    }

    /**
     * The relative name is looked up in the package of QualityCenterBugReportIntegration, and a
     * missing file yields null instead of an exception.
     */
    @Override
    protected InputStream getTemplateStream() {
        return QualityCenterBugReportIntegration.class.getResourceAsStream(
                "qualityCenterBugReport.vm");
    }

    /**
     * @see com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep#getBugId()
     */
    @Override
    protected String getBugId(Object bugObj) {
        // Stays null for anything that is not a QualityCenterBug, including null itself, since
        // instanceof is false for null.
        String result = null;
        
        if (bugObj instanceof QualityCenterBug) {
            QualityCenterBug qcBug = (QualityCenterBug) bugObj;
            result = qcBug.getId();
        }
        
        return result;
    }

    /**
     * @see com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep#
     *                           populateIssue(
     *                                   com.torrotix.anthill3.domain.integration.issues.Issue, 
     *                                             java.lang.Object)
     */
    @Override
    protected void populateIssue(Issue issue, Object bugObj) {
        // The summary becomes the Issue name and the priority becomes its type, so this report
        // shows priority where the Jira publisher shows the bug type.
        if (bugObj instanceof QualityCenterBug) {
            QualityCenterBug qcBug = (QualityCenterBug) bugObj;
            issue.setName(qcBug.getSummary());
            issue.setType(qcBug.getPriority());
            issue.setStatus(qcBug.getStatus());
            
            // Strips a fixed set of exact lowercase tags, turns <br> into a newline, then decodes
            // four entities. Example: "<b>Fix</b><br>a &amp; b" becomes "Fix\na & b". Other tags,
            // such as <BR> or <p>, stay in the text.
            String description = qcBug.getDescription();
            description = description.replace("<html>", "");
            description = description.replace("</html>", "");
            description = description.replace("<body>", "");
            description = description.replace("</body>", ""); 
            description = description.replace("<b>", ""); 
            description = description.replace("</b>", ""); 
            description = description.replace("<i>", ""); 
            description = description.replace("</i>", ""); 
            description = description.replace("<u>", ""); 
            description = description.replace("</u>", ""); 
            // Only the exact lowercase <br> becomes a line break. It is replaced before the
            // entities are decoded, so an encoded &lt;br&gt; ends up as literal <br> text.
            description = description.replace("<br>", "\n"); 
            description = description.replace("&lt;", "<"); 
            description = description.replace("&gt;", ">"); 
            // &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes "&lt;", not "<".
            description = description.replace("&amp;", "&"); 
            description = description.replace("&quot;", "\""); 

            issue.setDescription(description);
        }
    }
}
