/*
 * Builds the agitator "dashboard" invocation, where every setter writes one entry of the option
 * map kept by AgitarCommand. String and Integer setters go through setOption, which trims the
 * value and drops the option when it is null or blank. Boolean setters go through setFlag, which
 * emits "-name" with no value when true. Options reach the command line in the order they were
 * first set: setting one again changes its value but not its place, while clearing it and setting
 * it again moves it to the end.
 */
package com.torrotix.command.test.agitar;

import java.util.Set;

/**
 * Generates the Agitar management dashboard of a project (action "dashboard").
 */
public class DashboardCommand extends AgitarCommand {

    private static final long serialVersionUID = 3262417802911805336L;

    public DashboardCommand(Set<String> secureValues) {
        super(secureValues);
    }

    @Override
    protected String getAction() {
        return "dashboard";
    }

    public void setAgitarPath(String agitarPath) {
        setOption("agitarPath", agitarPath);
    }

    public void setCheckpoint(String checkpoint) {
        setOption("checkpoint", checkpoint);
    }

    public void setConfigPath(String configPath) {
        setOption("configPath", configPath);
    }

    public void setCoverageResultsDir(String coverageResultsDir) {
        setOption("coverageResultsDir", coverageResultsDir);
    }

    public void setTestResultsDir(String testResultsDir) {
        setOption("testResultsDir", testResultsDir);
    }

    public void setDataDir(String dataDir) {
        setOption("dataDir", dataDir);
    }

    public void setExcludeClasses(String excludeClasses) {
        setOption("excludeClasses", excludeClasses);
    }

    public void setLibPath(String libPath) {
        setOption("libPath", libPath);
    }

    public void setProjectName(String projectName) {
        setOption("projectName", projectName);
    }

    public void setReportsOutputDir(String reportsOutputDir) {
        setOption("reportsOutputDir", reportsOutputDir);
    }

    /**
     * The URL is passed on as given after trimming; nothing here checks its form.
     */
    public void setServerRootUrl(String serverRootUrl) {
        setOption("serverRootUrl", serverRootUrl);
    }

    public void setSourcePath(String sourcePath) {
        setOption("sourcePath", sourcePath);
    }

    public void setTargetClasspath(String targetClasspath) {
        setOption("targetClasspath", targetClasspath);
    }

    public void setTestAssignmentsFile(String testAssignmentsFile) {
        setOption("testAssignmentsFile", testAssignmentsFile);
    }

    public void setTestClasspath(String testClasspath) {
        setOption("testClasspath", testClasspath);
    }

    /**
     * Taken as text, so " 6 " reaches the tool as "6", with no check that it is a number.
     */
    public void setTrendWindow(String trendWindow) {
        setOption("trendWindow", trendWindow);
    }

    /**
     * An Integer so that null can clear the option; 40 is emitted as "-methodRiskThreshold 40".
     */
    public void setMethodRiskThreshold(Integer methodRiskThreshold) {
        setOption("methodRiskThreshold", methodRiskThreshold);
    }

    public void setTargetClassesWithTestPoints(Integer targetClassesWithTestPoints) {
        setOption("targetClassesWithTestPoints", targetClassesWithTestPoints);
    }

    public void setTargetCoverage(Integer targetCoverage) {
        setOption("targetCoverage", targetCoverage);
    }

    public void setTargetTestPoints(Integer targetTestPoints) {
        setOption("targetTestPoints", targetTestPoints);
    }

    public void setGenerateXMLDashboard(boolean generateXMLDashboard) {
        setFlag("generateXMLDashboard", generateXMLDashboard);
    }

    /**
     * Independent of setNoCoverageDetails: nothing stops both flags from being set, and then both
     * appear on the command line.
     */
    public void setCoverageDetails(boolean coverageDetails) {
        setFlag("coverageDetails", coverageDetails);
    }

    public void setNoCoverageDetails(boolean noCoverageDetails) {
        setFlag("noCoverageDetails", noCoverageDetails);
    }

    public void setOverrideHasConfig(boolean overrideHasConfig) {
        setFlag("overrideHasConfig", overrideHasConfig);
    }

    /**
     * Setting false after true removes the flag rather than passing "false".
     */
    public void setRollup(boolean rollup) {
        setFlag("rollup", rollup);
    }

    public void setUseDashboardConfig(boolean useDashboardConfig) {
        setFlag("useDashboardConfig", useDashboardConfig);
    }
}
