/*
 * Stores the settings for one Agitar dashboard report as a mutable bean on top of ReportPublisher:
 * 22 strings, 6 Integers and 8 booleans. Every setter calls the inherited setDirty() before it
 * assigns its field, so any change, including setting a value it already holds, marks the object
 * as changed. duplicate() builds a new publisher, copies the inherited common attributes, then
 * copies each of the 36 fields through the setters, so the copy is marked dirty as well.
 * AgitarDashboardReportPublisherStepConfigDescriptor reads the same getters to list the settings,
 * skipping null values and false flags.
 */
package com.torrotix.anthill3.domain.publisher.artifact.report.agitar;

import com.torrotix.anthill3.domain.publisher.Publisher;
import com.torrotix.anthill3.domain.publisher.artifact.report.ReportPublisher;

/**
 * No validation is done anywhere in this class: paths, URLs, regexes and thresholds are stored
 * exactly as given, including null or empty strings.
 */
public class AgitarDashboardReportPublisher
    extends ReportPublisher {

    // state
    private String project = null;
    /**
     * classList and classRegex are independent settings, and nothing here stops both from being
     * set at once.
     */
    private String classList = null;
    private String classRegex = null;
    private String projectName = null;
    private String targetClasspath = null;
    private String testClasspath = null;
    private String agitarPath = null;
    private String checkpoint = null;
    private String configPath = null;
    private String coverageResultsDir = null;
    private String testResultsDir = null;
    private String dataDir = null;
    private String excludeClasses = null;
    private String libPath = null;
    private String reportsOutputDir = null;
    private String serverRootUrl = null;
    private String sourcePath = null;
    private String testAssignmentsFile = null;
    /**
     * The trend window is stored as text, not as a number, so no range or format check happens
     * here.
     */
    private String trendWindow = null;
    private String commandPath = null;
    private String eclipseHome = null;
    private String logLevel = null;
    /**
     * These thresholds and targets are boxed Integers so that null can mean unset; the descriptor
     * lists only the non-null ones.
     */
    private Integer methodRiskThreshold = null;
    private Integer targetHighRiskClasses = null;
    private Integer targetClassesWithTestPoints = null;
    private Integer targetCoverage = null;
    private Integer targetMethodsWithTestPoints = null;
    private Integer targetTestPoints = null;
    /**
     * The flags start false, and the descriptor lists a flag only when it is true, so a false flag
     * and an unset flag look the same.
     */
    private boolean generateDashboard = false;
    private boolean coverageDetails = false;
    private boolean noCoverageDetails = false;
    private boolean hasConfig = false;
    private boolean overrideHasConfig = false;
    private boolean generateXMLDashboard = false;
    private boolean rollup = false;
    private boolean useDashboardConfig = false;
    
    
    public String getProjectName() {
        return projectName;
    }
    
    /**
     * This is the pattern for every setter in the class: mark the object dirty, then assign the
     * field. There is no equality check, so calling it with the current value still marks the
     * object as changed.
     */
    public void setProjectName( String inProjectName ) {
        // setDirty() runs before the assignment. If a new setter leaves out this call, the change
        // will not mark the object as changed.
        setDirty();
        projectName = inProjectName;
    }
    
    
    public String getTargetClasspath() {
        return targetClasspath;
    }
    
    public void setTargetClasspath( String inTargetClasspath ) {
        setDirty();
        targetClasspath = inTargetClasspath;
    }
    
    public String getTestClasspath() {
        return testClasspath;
    }
    
    public void setTestClasspath( String inTestClasspath ) {
        setDirty();
        testClasspath = inTestClasspath;
    }
    
    public String getAgitarPath() {
        return agitarPath;
    }
    
    public void setAgitarPath( String inAgitarPath ) {
        setDirty();
        agitarPath = inAgitarPath;
    }
    
    
    public String getCheckpoint() {
        return checkpoint;
    }
    
    public void setCheckpoint( String inCheckpoint ) {
        setDirty();
        checkpoint = inCheckpoint;
    }
    
    public String getConfigPath() {
        return configPath;
    }
    
    public void setConfigPath( String inConfigPath ) {
        setDirty();
        configPath = inConfigPath;
    }
    
    
    public String getCoverageResultsDir() {
        return coverageResultsDir;
    }
    
    public void setCoverageResultsDir( String inCoverageResultsDir ) {
        setDirty();
        coverageResultsDir = inCoverageResultsDir;
    }

    
    public String getDataDir() {
        return dataDir;
    }
    
    public void setDataDir( String inDataDir ) {
        setDirty();
        dataDir = inDataDir;
    }

    
    public String getExcludeClasses() {
        return excludeClasses;
    }
    
    public void setExcludeClasses( String inExcludeClasses ) {
        setDirty();
        excludeClasses = inExcludeClasses;
    }
    
    
    public String getLibPath() {
        return libPath;
    }
    
    public void setLibPath( String inLibPath ) {
        setDirty();
        libPath = inLibPath;
    }
    
    public String getReportsOutputDir() {
        return reportsOutputDir;
    }
    
    public void setReportsOutputDir( String inReportsOutputDir ) {
        setDirty();
        reportsOutputDir = inReportsOutputDir;
    }

    
    public String getServerRootUrl() {
        return serverRootUrl;
    }
    
    public void setServerRootUrl( String inServerRootUrl ) {
        setDirty();
        serverRootUrl = inServerRootUrl;
    }

    
    public String getSourcePath() {
        return sourcePath;
    }
    
    public void setSourcePath( String inSourcePath ) {
        setDirty();
        sourcePath = inSourcePath;
    }
    
    
    
    public String getTestAssignmentsFile() {
        return testAssignmentsFile;
    }
    
    public void setTestAssignmentsFile( String inTestAssignmentsFile ) {
        setDirty();
        testAssignmentsFile = inTestAssignmentsFile;
    }
    
    public String getTrendWindow() {
        return trendWindow;
    }
    
    public void setTrendWindow( String inTrendWindow ) {
        setDirty();
        trendWindow = inTrendWindow;
    }
    
    
    public Integer getMethodRiskThreshold() {
        return methodRiskThreshold;
    }
    
    /**
     * Null is accepted and clears the threshold back to unset. No range is enforced, so zero or
     * negative values are stored as given.
     */
    public void setMethodRiskThreshold( Integer inMethodRiskThreshold ) {
        setDirty();
        methodRiskThreshold = inMethodRiskThreshold;
    }
    
    
    public Integer getTargetHighRiskClasses() {
        return targetHighRiskClasses;
    }
    
    public void setTargetHighRiskClasses( Integer inTargetHighRiskClasses ) {
        setDirty();
        targetHighRiskClasses = inTargetHighRiskClasses;
    }
    
    public Integer getTargetClassesWithTestPoints() {
        return targetClassesWithTestPoints;
    }
    
    public void setTargetClassesWithTestPoints( Integer inTargetClassesWithTestPoints ) {
        setDirty();
        targetClassesWithTestPoints = inTargetClassesWithTestPoints;
    }
    
    
    public Integer getTargetCoverage() {
        return targetCoverage;
    }
    
    public void setTargetCoverage( Integer inTargetCoverage ) {
        setDirty();
        targetCoverage = inTargetCoverage;
    }
    
    
    public Integer getTargetMethodsWithTestPoints() {
        return targetMethodsWithTestPoints;
    }
    
    /**
     * Same dirty-then-assign pattern as the other setters; only the parameter naming is different.
     */
    public void setTargetMethodsWithTestPoints( Integer targetMethodsWithTestPointsIn ) {
        setDirty();
        targetMethodsWithTestPoints = targetMethodsWithTestPointsIn;
    }
    
    
    public Integer getTargetTestPoints() {
        return targetTestPoints;
    }
    
    public void setTargetTestPoints( Integer targetTestPointsIn ) {
        setDirty();
        targetTestPoints = targetTestPointsIn;
    }
    
    /**
     * coverageDetails and noCoverageDetails are stored independently, and nothing here keeps them
     * from both being true.
     */
    public boolean isCoverageDetails() {
        return coverageDetails;
    }
    
    public void setCoverageDetails( boolean inCoverageDetails ) {
        setDirty();
        coverageDetails = inCoverageDetails;
    }
    
    public boolean isNoCoverageDetails() {
        return noCoverageDetails;
    }
    
    public void setNoCoverageDetails( boolean inNoCoverageDetails ) {
        setDirty();
        noCoverageDetails = inNoCoverageDetails;
    }

    
    /**
     * overrideHasConfig is its own flag and does not change the stored hasConfig value.
     */
    public boolean isOverrideHasConfig() {
        return overrideHasConfig;
    }
    

    public void setOverrideHasConfig( boolean inOverrideHasConfig ) {
        setDirty();
        overrideHasConfig = inOverrideHasConfig;
    }
   

    public boolean isGenerateXMLDashboard() {
        return generateXMLDashboard;
    }
    
    public void setGenerateXMLDashboard( boolean inGenerateXMLDashboard ) {
        setDirty();
        generateXMLDashboard = inGenerateXMLDashboard;
    }
    
    public boolean isRollup() {
        return rollup;
    }
    
    public void setRollup( boolean inRollup ) {
        setDirty();
        rollup = inRollup;
    }
    
    public boolean isUseDashboardConfig() {
        return useDashboardConfig;
    }
    
    public void setUseDashboardConfig( boolean inUseDashboardConfig ) {
        setDirty();
        useDashboardConfig = inUseDashboardConfig;
    }
    
    
    /**
     * The getter name follows the is-prefix convention for the boolean field hasConfig, giving
     * isHasConfig.
     */
    public boolean isHasConfig() {
        return hasConfig;
    }
    
    public void setHasConfig( boolean inHasConfig ) {
        setDirty();
        hasConfig = inHasConfig;
    }
    
    public boolean isGenerateDashboard() {
        return generateDashboard;
    }
    
    public void setGenerateDashboard( boolean inGenerateDashboard ) {
        setDirty();
        generateDashboard = inGenerateDashboard;
    }
    
    
    public String getProject() {
        return project;
    }
    
    /**
     * Note that the parameter is named projectIn, against the inX pattern used by most of the
     * setters.
     */
    public void setProject( String projectIn ) {
        setDirty();
        project = projectIn;
    }
    
    public String getClassList() {
        return classList;
    }
    
    public void setClassList( String inClassList ) {
        setDirty();
        classList = inClassList;
    }
    
    public String getClassRegex() {
        return classRegex;
    }
    
    public void setClassRegex( String inClassRegex ) {
        setDirty();
        classRegex = inClassRegex;
    }
    
    
    public String getCommandPath() {
        return commandPath;
    }
    
    public void setCommandPath( String inCommandPath ) {
        setDirty();
        commandPath = inCommandPath;
    }
    
    public String getEclipseHome() {
        return eclipseHome;
    }
    
    public void setEclipseHome( String inEclipseHome ) {
        setDirty();
        eclipseHome = inEclipseHome;
    }
    
    public String getLogLevel() {
        return logLevel;
    }
    
    public void setLogLevel( String inLogLevel ) {
        setDirty();
        logLevel = inLogLevel;
    }
   
    
    
    public String getTestResultsDir() {
        return testResultsDir;
    }
    
    public void setTestResultsDir( String inTestResultsDir ) {
        setDirty();
        testResultsDir = inTestResultsDir;
    }
    
    
    /**
     * Returns a fully independent publisher: every field is copied through its setter, so the new
     * object is marked dirty. Sharing the String and Integer references is harmless because both
     * types are immutable in Java.
     */
    @Override
    public Publisher duplicate() {
        // The no-arg constructor starts the copy with null strings and Integers and false flags,
        // and the steps below overwrite all of them.
        AgitarDashboardReportPublisher result = new AgitarDashboardReportPublisher();
        // The inherited attributes are copied first, then the Agitar-specific fields. Any new
        // field added to this class must also be copied here, or duplicates will silently fall
        // back to its default.
        copyCommonAttributes(result);
        // Project, class selection, logging, classpath and tool-location strings, in the order the
        // constants file groups them.
        result.setProjectName(getProjectName());
        result.setProject(getProject());     
        result.setClassList(getClassList());
        result.setClassRegex(getClassRegex());
        result.setEclipseHome(getEclipseHome());
        result.setLogLevel(getLogLevel());
        result.setTargetClasspath(getTargetClasspath());
        result.setTestClasspath(getTestClasspath());
        result.setAgitarPath(getAgitarPath());
        result.setCommandPath(getCommandPath());
    
        // Location and file strings, then the checkpoint and trend window.
        result.setCheckpoint(getCheckpoint());
        result.setConfigPath(getConfigPath());
        result.setCoverageResultsDir(getCoverageResultsDir());
        result.setTestResultsDir(getTestResultsDir());
        result.setDataDir(getDataDir());
        result.setExcludeClasses(getExcludeClasses());
        result.setLibPath(getLibPath());
        result.setReportsOutputDir(getReportsOutputDir());
        result.setServerRootUrl(getServerRootUrl());
        result.setSourcePath(getSourcePath());
        result.setTestAssignmentsFile(getTestAssignmentsFile());
        result.setTrendWindow(getTrendWindow());
        
        // Integer thresholds are passed through as they are, so a null in the source stays null in
        // the copy.
        result.setMethodRiskThreshold(getMethodRiskThreshold());
        result.setTargetHighRiskClasses( getTargetHighRiskClasses() );
        result.setTargetClassesWithTestPoints(getTargetClassesWithTestPoints());
        result.setTargetCoverage(getTargetCoverage());
        result.setTargetMethodsWithTestPoints(getTargetMethodsWithTestPoints());
        result.setTargetTestPoints(getTargetTestPoints());

        // Boolean flags, copied by value.
        result.setGenerateDashboard(isGenerateDashboard());
        result.setCoverageDetails(isCoverageDetails());
        result.setNoCoverageDetails(isNoCoverageDetails());
        result.setHasConfig(isHasConfig());
        result.setOverrideHasConfig(isOverrideHasConfig());
        result.setGenerateXMLDashboard(isGenerateXMLDashboard());
        result.setRollup(isRollup());
        result.setUseDashboardConfig(isUseDashboardConfig());
        return result;
    }

}
