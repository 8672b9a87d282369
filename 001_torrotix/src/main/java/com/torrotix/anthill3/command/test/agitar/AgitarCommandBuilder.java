/*
 * Turns stored Agitar configuration into command objects ready to run on an agent. One method maps
 * a dashboard report publisher onto a DashboardCommand; the other maps an agitate step config onto
 * an AgitateCommand. String settings pass through resolve, inherited from the shell builder base,
 * before they are set, while numeric and boolean settings are copied as they are. Both commands
 * receive the secure property values at construction and the agent work directory. Environment
 * variables are added after all other settings.
 */
package com.torrotix.anthill3.command.test.agitar;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.publisher.artifact.report.agitar.AgitarDashboardReportPublisher;
import com.torrotix.anthill3.domain.test.agitar.AgitateStepConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.test.agitar.AgitateCommand;
import com.torrotix.command.test.agitar.DashboardCommand;

/**
 * The builder for Agitar commands
 */
public class AgitarCommandBuilder extends ShellCommandBuilderBase {
    
    /**
     * Builds an Agitar dashboard command.
     * 
     * @param publisher The Agitar dashboard publisher.
     * @param workDirPath The path to the work dir on the agent.
     * @return The dashboard command.
     */
    public DashboardCommand buildAgitarDashboardCommand(AgitarDashboardReportPublisher publisher, Path workDirPath) {
        
        DashboardCommand result = null;
        
        // Secure property values are passed in so the command knows which values should not be
        // logged.
        result = new DashboardCommand(getSecurePropertyValues());
        
        // Each string setting is passed through resolve, so the command holds the resolved text
        // and not the raw configured value.
        result.setAgitarPath(resolve(publisher.getAgitarPath()));
        result.setCheckpoint(resolve(publisher.getCheckpoint()));
        result.setClassList(resolve(publisher.getClassList()));
        result.setClassRegex(resolve(publisher.getClassRegex()));
        result.setCommandPath(resolve(publisher.getCommandPath()));
        result.setConfigPath(resolve(publisher.getConfigPath()));
        result.setCoverageResultsDir(resolve(publisher.getCoverageResultsDir()));
        result.setTestResultsDir(resolve(publisher.getTestResultsDir()));
        result.setDataDir(resolve(publisher.getDataDir()));
        // The publisher's eclipse home value becomes the command's eclipse home environment
        // variable setting.
        result.setEclipseHomeEnvVar(resolve(publisher.getEclipseHome()));
        result.setExcludeClasses(resolve(publisher.getExcludeClasses()));
        result.setLibPath(resolve(publisher.getLibPath()));
        result.setLogLevel(resolve(publisher.getLogLevel()));
        result.setProject(resolve(publisher.getProject()));
        result.setProjectName(resolve(publisher.getProjectName()));
        result.setReportsOutputDir(resolve(publisher.getReportsOutputDir()));
        result.setServerRootUrl(resolve(publisher.getServerRootUrl()));
        result.setSourcePath(resolve(publisher.getSourcePath()));
        result.setTargetClasspath(resolve(publisher.getTargetClasspath()));
        result.setTestAssignmentsFile(resolve(publisher.getTestAssignmentsFile()));
        result.setTestClasspath(resolve(publisher.getTestClasspath()));
        result.setTrendWindow(resolve(publisher.getTrendWindow()));
        
        // The agent-side work directory Path is set directly and does not go through resolve.
        result.setWorkDir(workDirPath);
        
        // Thresholds and targets are not strings, so they bypass resolve and are copied unchanged.
        result.setMethodRiskThreshold(publisher.getMethodRiskThreshold());
        result.setTargetClassesWithTestPoints(publisher.getTargetClassesWithTestPoints());
        result.setTargetCoverage(publisher.getTargetCoverage());
        result.setTargetTestPoints(publisher.getTargetTestPoints());
        
        // Boolean options are copied straight from the publisher with no resolution.
        result.setHasConfig(publisher.isHasConfig());
        result.setGenerateXMLDashboard(publisher.isGenerateXMLDashboard());
        result.setCoverageDetails(publisher.isCoverageDetails());
        result.setNoCoverageDetails(publisher.isNoCoverageDetails());
        result.setOverrideHasConfig(publisher.isOverrideHasConfig());
        result.setRollup(publisher.isRollup());
        result.setUseDashboardConfig(publisher.isUseDashboardConfig());
        
        addEnvironmentVariables(result);
        
        return result;
    }

    /**
     * Builds an Agitar agitate command.
     * 
     * @param stepConfig The Agitar step config.
     * @param workDirPath The path to the work dir on the agent.
     * @return The agitate command.
     */
    public AgitateCommand buildAgitarAgitateCommand(AgitateStepConfig stepConfig, Path workDirPath) {
        
        AgitateCommand result = null;
        
        // Follows the same pattern as the dashboard command, with a smaller set of options taken
        // from the step config.
        result = new AgitateCommand(getSecurePropertyValues());
        
        result.setBaseCheckpoint(resolve(stepConfig.getBaseCheckpoint()));
        result.setClassList(resolve(stepConfig.getClassList()));
        result.setClassRegex(resolve(stepConfig.getClassRegex()));
        result.setCommandPath(resolve(stepConfig.getCommandPath()));
        result.setEclipseHomeEnvVar(resolve(stepConfig.getEclipseHomeEnvVar()));
        // hasConfig, mergeCovInfo, reachTimeLimit and solvingLevel are copied unresolved,
        // alongside the resolved string settings.
        result.setHasConfig(stepConfig.isHasConfig());
        result.setLogLevel(resolve(stepConfig.getLogLevel()));
        result.setMergeCovInfo(stepConfig.isMergeCovInfo());
        result.setProject(resolve(stepConfig.getProject()));
        result.setReachTimeLimit(stepConfig.isReachTimeLimit());
        result.setSolvingLevel(stepConfig.getSolvingLevel());
        // The step config's agitate timeout becomes the command's general timeout.
        result.setTimeout(stepConfig.getAgitateTimeout());
        
        result.setWorkDir(workDirPath);
        
        // Uses the same environment helper as the dashboard command, applied after every setting
        // is in place.
        addEnvironmentVariables(result);
        
        return result;
    }
}
