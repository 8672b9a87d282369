/*
 * Lists a TeamTrack create-issue step config as name/value pairs. It reads six TeamTrack values
 * from the config's integration and adds them before the parent's pairs.
 */
package com.torrotix.anthill3.domain.integration.bugs.teamtrack;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.integration.bugs.CreateIssueIntegrationStepConfigDescriptor;

import java.util.List;

public class TeamTrackCreateIssueIntegrationStepConfigDescriptor
    extends CreateIssueIntegrationStepConfigDescriptor {

    public TeamTrackCreateIssueIntegrationStepConfigDescriptor(
    		TeamTrackCreateIssueIntegrationStepConfig stepConfig) {
        super(stepConfig);
    }
    
    protected void addStepNameValuePairs(List nameValuePairList) {
        
        // Both casts require the config and its integration to be the TeamTrack types. Any other
        // type throws ClassCastException.
        TeamTrackCreateIssueIntegrationStepConfig createIssueIntegrationStepConfig = 
        	(TeamTrackCreateIssueIntegrationStepConfig) this.stepConfig;
        TeamTrackCreateIssueIntegration createIssueIntegration = 
        	(TeamTrackCreateIssueIntegration)createIssueIntegrationStepConfig.getIntegration();
        
        
        // On a default integration these give Severity Low, State New, Functional Area
        // Administrator and How Found Automated Test. Detected By and Fully Qual Proj Name have no
        // default and stay null until set.
        nameValuePairList.add(
            new NameValuePair("Severity", createIssueIntegration.getSeverity()));
        nameValuePairList.add(
            new NameValuePair("State", createIssueIntegration.getDefectState()));
        nameValuePairList.add(
            new NameValuePair("Detected By", createIssueIntegration.getDetectedBy()));
        nameValuePairList.add(
            new NameValuePair("Fully Qual Proj Name", createIssueIntegration.getFullyQualifiedProjectName()));
        nameValuePairList.add(
            new NameValuePair("Functional Area", createIssueIntegration.getFunctionalArea()));
        nameValuePairList.add(
            new NameValuePair("How Found", createIssueIntegration.getHowFound()));
        
        
        // The parent's pairs are appended after the TeamTrack ones.
        super.addStepNameValuePairs(nameValuePairList);
    }


}
