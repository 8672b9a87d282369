/*
 * Fetches details of ClearQuest defects and turns them into issues for a report built from a
 * template, with the BugReportPublisherStep base driving the work. createCommand builds a
 * ClearQuestDefectDetailsCommand from the stored ClearQuest settings. It includes a lowercased map
 * from each record type to the field names that hold its name, status and description. The command
 * is stored in the inherited command field as well as returned. getBugId and populateIssue read
 * results back from Bug objects, and getTemplateStream supplies the report template.
 */
package com.torrotix.anthill3.step.integration.bugs.clearquest;

import com.torrotix.anthill3.domain.integration.bugs.clearquest.ClearQuestDefectReportIntegration;
import com.torrotix.anthill3.domain.integration.issues.Issue;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuest;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuestFactory;
import com.torrotix.anthill3.domain.singleton.bugs.clearquest.ClearQuestRecordTypeMapping;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.BugReportPublisherStep;
import com.torrotix.bugdriver3.Bug;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.clearquest.ClearQuestDefectDetailsCommand;
import com.torrotix.command.CommandException;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ClearQuestDefectReportPublisherStep extends BugReportPublisherStep {

    // //////////////
    // Constants

    private static final Logger log = Logger.getLogger(ClearQuestDefectReportPublisherStep.class.getName());

    /**
     * Constructor
     */
    public ClearQuestDefectReportPublisherStep(ClearQuestDefectReportIntegration integration) {
        super(integration);
    }
    
    /**
     * Any PersistenceException from restoring the settings is wrapped, with its cause, in an
     * unchecked PersistenceRuntimeException, so callers such as createCommand need no try block.
     */
    @Override
    protected BugServer getBugServer() {
        BugServer result = null;
    
        try {
            result = ClearQuestFactory.getInstance().restore();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(
                "Error occurred retrieving the ClearQuest configuration", e);
        }
    
        return result;
    }

    /**
     * The resource name is looked up relative to the package of ClearQuestDefectReportIntegration,
     * not of this step. getResourceAsStream gives null if no such resource exists.
     */
    @Override
    protected InputStream getTemplateStream() {
        return ClearQuestDefectReportIntegration.class.getResourceAsStream("clearquestDefectReport.vm");
    }

    /**
     * Objects that are not Bug instances yield a null id instead of an exception.
     */
    @Override
    protected String getBugId(Object bug) {
        String result = null;
        
        if (bug instanceof Bug) {
            Bug defect = (Bug) bug;
            result = defect.getId();
        }
        
        return result;
    }

    /**
     * Copies name, type, status and description from a Bug. For any other object the issue is left
     * untouched.
     */
    @Override
    protected void populateIssue(Issue issue, Object obj) {
        if (obj instanceof Bug) {
            Bug bug = (Bug) obj;
            issue.setName(bug.getName());
            issue.setType(bug.getType());
            issue.setStatus(bug.getStatus());
            issue.setDescription(bug.getDescription());
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected BugServerCommand createCommand() {
        ClearQuestDefectDetailsCommand getDefectDetailsCommand = 
                new ClearQuestDefectDetailsCommand(ParameterResolver.getSecurePropertyValues());

        // The settings are restored again here through getBugServer, so any persistence failure
        // surfaces as the unchecked wrapper.
        ClearQuest clearquest = (ClearQuest) getBugServer();
        String databaseName =
                ParameterResolver.resolve(clearquest.getDatabaseName());
        String databaseSchema =
                ParameterResolver.resolve(clearquest.getDatabaseSchema());
        getDefectDetailsCommand.setDatabase(databaseName);
        getDefectDetailsCommand.setSchema(databaseSchema);

        // Builds, for each record type, a map from the keys name, status and description to field
        // names, with record type, field names and values all lowercased. For example, record type
        // Defect with name field Headline is stored as defect mapped to name=headline. Two record
        // types that differ only in case land on one key, and the later one wins. An empty mapping
        // array gives an empty map.
        ClearQuestRecordTypeMapping[] mappings = clearquest.getRecordTypeMappingArray();
        HashMap<String, HashMap<String, String>> recordTypeNameToConfig
            = new HashMap<String, HashMap<String, String>>();
        for (ClearQuestRecordTypeMapping mapping : mappings) {
            HashMap<String, String> recordTypeConfig
                = new HashMap<String, String>();
            recordTypeConfig.put("name", mapping.getNameMapping().toLowerCase());
            recordTypeConfig.put("status", mapping.getStatusMapping().toLowerCase());
            recordTypeConfig.put("description", mapping.getDescriptionMapping().toLowerCase());
            recordTypeNameToConfig.put(mapping.getRecordType().toLowerCase(), recordTypeConfig);
        }
        getDefectDetailsCommand.setTypeDefToTypeDefConfig(recordTypeNameToConfig);

        // Kept in the inherited command field as well as returned.
        command = getDefectDetailsCommand;
        return command;
    }

    /**
     * Rejects a missing server before reading its user name, and also rejects a user name that
     * resolves to null.
     */
    @Override
    protected void validateReadyForExecution() throws CommandException {
        BugServer bugServer = getBugServer();
        if (bugServer == null) {
            throw new CommandException("Server Settings have not been configured");
        }
        String username = ParameterResolver.resolve(bugServer.getUsername());
        if (username == null) {
            throw new CommandException(
                    "The following aspects of the Server Settings are not configured: UserName");
        }
    }
}
