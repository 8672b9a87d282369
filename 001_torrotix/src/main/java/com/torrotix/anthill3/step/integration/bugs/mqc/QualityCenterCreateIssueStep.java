/*
 * Adapts the inherited create-issue step to Quality Center by building a create-defect command
 * from this step's integration. Detected-by, priority, severity, status, project and domain are
 * resolved through ParameterResolver, and the detection date is passed as stored. Free-form
 * additional parameters are parsed as Java properties text into a string map. The command is kept
 * in the inherited command field as well as returned, and the step reports that no project key is
 * used.
 */
package com.torrotix.anthill3.step.integration.bugs.mqc;

import com.torrotix.anthill3.domain.integration.bugs.mqc.QualityCenterCreateIssueIntegration;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.singleton.bugs.BugServer;
import com.torrotix.anthill3.domain.singleton.bugs.mqc.QualityCenterServerFactory;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.step.integration.bugs.CreateIssueStep;
import com.torrotix.bugdriver3.BugServerCommand;
import com.torrotix.bugdriver3.mqc.QualityCenterCreateDefectCommand;
import com.torrotix.command.CommandException;
import com.torrotix.command.var.VString;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class QualityCenterCreateIssueStep extends CreateIssueStep {

    /**
     *  CreateIssueStep constructor
     *
     *  @param integration
     */
    public QualityCenterCreateIssueStep(QualityCenterCreateIssueIntegration integration) {
        super(integration);
    }

    @Override
    protected BugServerCommand createCommand() {
        QualityCenterCreateDefectCommand createDefectCommand =
                new QualityCenterCreateDefectCommand(
                        ParameterResolver.getSecurePropertyValues());
        
        // GET INFORMATION FROM THE INTEGRATION
        QualityCenterCreateIssueIntegration createIssueIntegration = 
                                    (QualityCenterCreateIssueIntegration) integration;

        String detectedBy = ParameterResolver.resolve(createIssueIntegration.getDetectedBy());
        createDefectCommand.setDetectedBy(detectedBy);
        
        // The date is copied as stored, without going through ParameterResolver like the string
        // fields.
        Date detectionDate = createIssueIntegration.getDetectionDate();
        createDefectCommand.setDetectionDate(detectionDate);
        
        String priority = ParameterResolver.resolve(createIssueIntegration.getPriority());
        createDefectCommand.setPriority(priority);
        
        String severity = ParameterResolver.resolve(createIssueIntegration.getSeverity());
        createDefectCommand.setSeverity(severity);
        
        String status = ParameterResolver.resolve(createIssueIntegration.getStatus());
        createDefectCommand.setStatus(status);
        
        String projectName = ParameterResolver.resolve(createIssueIntegration.getProjectName());
        createDefectCommand.setProject(new VString(projectName));

        String domainName = ParameterResolver.resolve(createIssueIntegration.getDomainName());
        createDefectCommand.setDomain(new VString(domainName));

        // The text is parsed with Properties.load, one key=value pair per line. Example:
        // "Component=UI" and "Build=42" on two lines give the map {Component=UI, Build=42}. Null
        // or blank text leaves the map empty.
        String additionalParams = ParameterResolver.resolve(createIssueIntegration
                .getAdditionalParameters());
        Properties props = new Properties();
        if (StringUtils.isNotBlank(additionalParams)) {
            try {
                props.load(new StringReader(additionalParams));
            } catch (IOException e) {
                throw new IllegalStateException("Additional Params formatted incorrectly");
            }
        }
        Map<String, String> additionalPropsMap = new HashMap<String, String>();
        // The raw cast lets the Properties entries be copied into a String map; Properties.load
        // stores only String keys and values.
        additionalPropsMap.putAll((Map) props);
        createDefectCommand.setAdditionalParameters(additionalPropsMap);

        // Keeping the command in the inherited field as well makes the field and the return value
        // the same instance.
        command = createDefectCommand;
        
        return command;
    }

    @Override
    protected BugServer getBugServer() throws PersistenceException {
        BugServer result = QualityCenterServerFactory.getInstance().restore();

        return result;
    }

    @Override
    protected void validateReadyForExecution() throws CommandException, PersistenceException {
        super.validateReadyForExecution();
    }

    /**
     * The defect goes to the project set by name, so the project key is not used.
     */
    @Override
    protected boolean isProjectKeyUsed() {
        return false;
    }
    
}
