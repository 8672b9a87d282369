/*
 * Builds the display list of name/value pairs for an Agitar dashboard step. It reads the step's
 * publisher and adds one labelled pair per setting that is set. String and Integer settings appear
 * only when they are not null, and boolean flags appear only when they are true. Pairs are added
 * in a fixed order, and the superclass's common pairs are added last. For example, a publisher
 * with agitarPath "/opt/a", targetCoverage 80 and rollup true, and no other settings (inherited
 * ones null), yields "Agitar Path"="/opt/a", "Target Coverage"="80", "Rollup"="true", followed by
 * the superclass pairs.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import com.torrotix.anthill3.domain.builder.NameValuePair;
import com.torrotix.anthill3.domain.step.DefaultStepConfigDescriptor;

import java.util.List;

public class AgitarDashboardReportPublisherStepConfigDescriptor
    extends DefaultStepConfigDescriptor  {

    
    public AgitarDashboardReportPublisherStepConfigDescriptor(AgitarDashboardReportPublisherStepConfig stepConfig) {
        super(stepConfig);
    }
    
    
    @Override
    protected void addStepNameValuePairs(List nameValuePairList) {
        // stepConfig is the field set by the constructor. The cast assumes it is always an
        // AgitarDashboardReportPublisherStepConfig, which the constructor's parameter type
        // ensures.
        AgitarDashboardReportPublisherStepConfig agitarDashboardReportPublisherStepConfig = (AgitarDashboardReportPublisherStepConfig) stepConfig;
        AgitarDashboardReportPublisher reportPublisher = agitarDashboardReportPublisherStepConfig.getReportPublisher();
        
        // Each null check keeps unset settings out of the list. An empty string is not null, so it
        // still appears, with an empty value.
        if (reportPublisher.getAgitarPath() != null) {
            nameValuePairList.add(new NameValuePair("Agitar Path", reportPublisher.getAgitarPath()));
        }
        // getBaseSourceDirectory and getReportName come from ReportPublisher, so this list mixes
        // inherited settings in with the Agitar ones.
        if (reportPublisher.getBaseSourceDirectory() != null) {
            nameValuePairList.add(new NameValuePair("Base Source Directory", reportPublisher.getBaseSourceDirectory()));
        }
        if (reportPublisher.getCheckpoint() != null) {
            nameValuePairList.add(new NameValuePair("Checkpoint", reportPublisher.getCheckpoint()));
        }
        if (reportPublisher.getConfigPath() != null) {
            nameValuePairList.add(new NameValuePair("Config Path", reportPublisher.getConfigPath()));
        }
        if (reportPublisher.getCoverageResultsDir() != null) {
            nameValuePairList.add(new NameValuePair("Coverage Results Directory",
                    reportPublisher.getCoverageResultsDir()));
        }
        if (reportPublisher.getDataDir() != null) {
            nameValuePairList.add(new NameValuePair("Data Directory", reportPublisher.getDataDir()));
        }
        if (reportPublisher.getExcludeClasses() != null) {
            nameValuePairList.add(new NameValuePair("Exclude Classes", reportPublisher.getExcludeClasses()));
        }
        if (reportPublisher.getLibPath() != null) {
            nameValuePairList.add(new NameValuePair("Lib Path", reportPublisher.getLibPath()));
        }
        if (reportPublisher.getProjectName() != null) {
            nameValuePairList.add(new NameValuePair("Project Name", reportPublisher.getProjectName()));
        }
        if (reportPublisher.getReportName() != null) {
            nameValuePairList.add(new NameValuePair("Report Name", reportPublisher.getReportName()));
        }
        if (reportPublisher.getServerRootUrl() != null) {
            nameValuePairList.add(new NameValuePair("Server Root URL", reportPublisher.getServerRootUrl()));
        }
        if (reportPublisher.getSourcePath() != null) {
            nameValuePairList.add(new NameValuePair("Source Path", reportPublisher.getSourcePath()));
        }
        if (reportPublisher.getTargetClasspath() != null) {
            nameValuePairList.add(new NameValuePair("Target Classpath", reportPublisher.getTargetClasspath()));
        }
        if (reportPublisher.getTestAssignmentsFile() != null) {
            nameValuePairList.add(new NameValuePair("Test Assignments File", reportPublisher.getTestAssignmentsFile()));
        }
        if (reportPublisher.getTestClasspath() != null) {
            nameValuePairList.add(new NameValuePair("Test Classpath", reportPublisher.getTestClasspath()));
        }
        if (reportPublisher.getTrendWindow() != null) {
            nameValuePairList.add(new NameValuePair("Trend Window", reportPublisher.getTrendWindow()));
        }
        
        
        // Second group of string settings, shown after the location settings above.
        if (reportPublisher.getCommandPath() != null) {
            nameValuePairList.add(new NameValuePair("Command Path", reportPublisher.getCommandPath()));
        }
        if (reportPublisher.getClassList() != null) {
            nameValuePairList.add(new NameValuePair("Class List", reportPublisher.getClassList()));
        }
        if (reportPublisher.getClassRegex() != null) {
            nameValuePairList.add(new NameValuePair("Class Regex", reportPublisher.getClassRegex()));
        }
        if (reportPublisher.getEclipseHome() != null) {
            nameValuePairList.add(new NameValuePair("Eclipse Home", reportPublisher.getEclipseHome()));
        }
        if (reportPublisher.getLogLevel() != null) {
            nameValuePairList.add(new NameValuePair("Log Level", reportPublisher.getLogLevel()));
        }
        if (reportPublisher.getReportsOutputDir() != null) {
            nameValuePairList.add(new NameValuePair("Reports Output Directory", reportPublisher.getReportsOutputDir()));
        }
        // The Integer thresholds are turned into decimal text with String.valueOf; for example, 80
        // becomes "80". The null check comes first, so the text "null" never appears.
        if (reportPublisher.getMethodRiskThreshold() != null) {
            nameValuePairList.add(new NameValuePair("Method Risk Threshold",
                    String.valueOf(reportPublisher.getMethodRiskThreshold())));
        }
        if (reportPublisher.getTargetCoverage() != null) {
            nameValuePairList.add(new NameValuePair("Target Coverage",
                    String.valueOf(reportPublisher.getTargetCoverage())));
        }
        if (reportPublisher.getTargetTestPoints() != null) {
            nameValuePairList.add(new NameValuePair("Target Test Points",
                    String.valueOf(reportPublisher.getTargetTestPoints())));
        }
        if (reportPublisher.getTargetHighRiskClasses() != null) {
            nameValuePairList.add(new NameValuePair("Target High Risk Classes",
                    String.valueOf(reportPublisher.getTargetHighRiskClasses())));
        }
        if (reportPublisher.getTargetMethodsWithTestPoints() != null) {
            nameValuePairList.add(new NameValuePair("Target Methods With Test Points",
                    String.valueOf(reportPublisher.getTargetMethodsWithTestPoints())));
        }
        
        
        // Flags are added only when true, so the value written is always "true" and a false flag
        // leaves no pair at all.
        if (reportPublisher.isGenerateDashboard()) {
            nameValuePairList.add(new NameValuePair("Generte Dashbaord",
                    String.valueOf(reportPublisher.isGenerateDashboard())));
        }
        if (reportPublisher.isCoverageDetails()) {
            nameValuePairList.add(new NameValuePair("Coverate Details",
                    String.valueOf(reportPublisher.isCoverageDetails())));
        }
        if (reportPublisher.isNoCoverageDetails()) {
            nameValuePairList.add(new NameValuePair("No Coverate Details",
                    String.valueOf(reportPublisher.isNoCoverageDetails())));
        }
        if (reportPublisher.isGenerateXMLDashboard()) {
            nameValuePairList.add(new NameValuePair("Generate XML Dashboard",
                    String.valueOf(reportPublisher.isGenerateXMLDashboard())));
        }
        if (reportPublisher.isHasConfig()) {
            nameValuePairList.add(new NameValuePair("Has Config", String.valueOf(reportPublisher.isHasConfig())));
        }

        if (reportPublisher.isOverrideHasConfig()) {
            nameValuePairList.add(new NameValuePair("Override Has Config",
                    String.valueOf(reportPublisher.isOverrideHasConfig())));
        }
        if (reportPublisher.isRollup()) {
            nameValuePairList.add(new NameValuePair("Rollup", String.valueOf(reportPublisher.isRollup())));
        }
        if (reportPublisher.isUseDashboardConfig()) {
            nameValuePairList.add(new NameValuePair("Use Dashboard Config",
                    String.valueOf(reportPublisher.isUseDashboardConfig())));
        }

        
        // Called last, so the common step pairs appear after all the Agitar-specific ones; moving
        // this call would change the display order.
        super.addStepNameValuePairs(nameValuePairList);
    }
    
}
