package com.torrotix.anthill3.domain.test.agitar;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.test.agitar.AgitateStep;

/**
 * Settings for an agitate step. Every setter calls setDirty before assigning, even when the value
 * is unchanged, so any set marks the config dirty.
 */
public class AgitateStepConfig extends StepConfig {
    private String project = null;
    private String classList = null;
    private String commandPath = null;
    private String eclipseHomeEnvVar = null;
    private String classRegex = null;
    private String logLevel = null;
    private String baseCheckpoint = null;
    /**
     * Null means no solving level was set. The XML exporter writes it as the text "null", and the
     * marshaller leaves the element out.
     */
    private Integer solvingLevel = null;
    /**
     * Zero is also what the importer uses when the timeout element is missing.
     */
    private int agitateTimeout = 0;
    private boolean reachTimeLimit = false;
    private boolean mergeCovInfo = false;
    private boolean hasConfig = false;
    
    /**
     * Constructor.
     *
     */
    public AgitateStepConfig() {
        super(null);
    }
    
    /**
     * Constructor.
     *
     * @param isNew
     */
    protected AgitateStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Getter method
     * 
     * @return the project
     */
    public String getProject() {
        return this.project;
    }
    
    /**
     * 
     * @param project the project to set
     */
    public void setProject(String project) {
        setDirty();
        this.project = project;
    }

    /**
     * Getter method
     * 
     * @return the classList
     */
    public String getClassList() {
        return this.classList;
    }
    
    /**
     * 
     * @param classList the class list to set
     */
    public void setClassList(String classList) {
        setDirty();
        this.classList = classList;
    }
    
    /**
     * Getter method
     * 
     * @return the commandPath
     */
    public String getCommandPath() {
        return this.commandPath;
    }
    
    /**
     * 
     * @param commandPath
     */
    public void setCommandPath(String commandPath) {
        setDirty();
        this.commandPath = commandPath;
    }
    
    /**
     * 
     * @return eclipseHomeEnvVar
     */
    public String getEclipseHomeEnvVar() {
        return this.eclipseHomeEnvVar;
    }
    
    /**
     * 
     * @param eclipseHomeEnvVar
     */
    public void setEclipseHomeEnvVar(String eclipseHomeEnvVar) {
        setDirty();
        this.eclipseHomeEnvVar = eclipseHomeEnvVar;
    }
    
    /**
     * 
     * @return classRegex
     */
    public String getClassRegex() {
        return this.classRegex;
    }
    
    /**
     * 
     * @param classRegex the regular expression to set
     */
    public void setClassRegex(String classRegex) {
        setDirty();
        this.classRegex = classRegex;
    }

    /**
     * 
     * @return logLevel
     */
    public String getLogLevel() {
        return this.logLevel;
    }
    
    /**
     * 
     * @param logLevel
     */
    public void setLogLevel(String logLevel) {
        setDirty();
        this.logLevel = logLevel;
    }
    
    /**
     * Getter method
     * 
     * @return the checkpoint
     */
    public String getBaseCheckpoint() {
        return this.baseCheckpoint;
    }
    
    /**
     * 
     * @param baseCheckpoint - the base checkpoint to set
     */
    public void setBaseCheckpoint(String baseCheckpoint) {
        setDirty();
        this.baseCheckpoint = baseCheckpoint;
    }
    
    /**
     * 
     * @return solvingLevel
     */
    public Integer getSolvingLevel() {
        return this.solvingLevel;
    }
    
    /**
     * 
     * @param solvingLevel the solving level to set
     */
    public void setSolvingLevel(Integer solvingLevel) {
        setDirty();
        this.solvingLevel = solvingLevel;
    }
    
    /**
     * Getter method
     * @return agitateTimeout - the agitate timeout
     */
    public int getAgitateTimeout() {
        return this.agitateTimeout;
    }
    
    /**
     * Setter method
     * @param agitateTimeout - agitate timeout
     */
    public void setAgitateTimeout(int agitateTimeout) {
        // There is no range check, so zero and negative timeouts are stored as given.
        setDirty();
        this.agitateTimeout = agitateTimeout;
    }
    
    /**
     * Getter method
     * @return - reachTimeLimit - to reach time limit or not
     */
    public boolean isReachTimeLimit() {
        return this.reachTimeLimit;
    }
    
    /**
     * Setter method
     * @param reachTimeLimit
     */
    public void setReachTimeLimit(boolean reachTimeLimit) {
        setDirty();
        this.reachTimeLimit = reachTimeLimit;
    }
    
    /**
     * Getter method
     * @return mergeCovInfo - to merge coverage information
     */
    public boolean isMergeCovInfo() {
        return this.mergeCovInfo;
    }
    
    /**
     * Setter method
     * @param mergeCovInfo
     */
    public void setMergeCovInfo(boolean mergeCovInfo) {
        setDirty();
        this.mergeCovInfo = mergeCovInfo;
    }
    
    /**
     * Getter method
     * @return hasConfig - has a config file
     */
    public boolean isHasConfig() {
        return this.hasConfig;
    }
    
    /**
     * Setter method
     * @param hasConfig
     */
    public void setHasConfig(boolean hasConfig) {
        setDirty();
        this.hasConfig = hasConfig;
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        // The step is built from this config, then given the attributes common to all steps.
        AgitateStep result = new AgitateStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    
    /* (non-Javadoc)
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        // The copy is a new instance filled through the setters, so setDirty is called on it.
        AgitateStepConfig result = new AgitateStepConfig();
        
        // Common attributes are copied first, then every agitate field. A new field needs a line
        // here, or copies will lose it.
        duplicateCommonAttributes(result);
        
        result.setAgitateTimeout(getAgitateTimeout());
        result.setBaseCheckpoint(getBaseCheckpoint());
        result.setClassList(getClassList());
        result.setClassRegex(getClassRegex());
        result.setCommandPath(getCommandPath());
        result.setEclipseHomeEnvVar(getEclipseHomeEnvVar());
        result.setHasConfig(isHasConfig());
        result.setLogLevel(getLogLevel());
        result.setMergeCovInfo(isMergeCovInfo());
        result.setProject(getProject());
        result.setReachTimeLimit(isReachTimeLimit());
        // String and Integer values are immutable, so the copy and the original can share them.
        result.setSolvingLevel(getSolvingLevel());
        
        return result;
    }
}
