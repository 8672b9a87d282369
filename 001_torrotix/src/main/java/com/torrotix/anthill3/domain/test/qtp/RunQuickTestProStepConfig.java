/*
 * Holds the settings of a QuickTest Pro step: four strings (base test path, web application URL,
 * result path, browser) and two flags for failing on errors or on warnings. Every setter calls
 * setDirty before storing its value, so changes are flagged whether they come directly, through
 * duplicate or through an XML import. buildStep passes this config into a new step and then copies
 * the shared step attributes. getName supplies a fixed label when no name is stored.
 */
package com.torrotix.anthill3.domain.test.qtp;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.test.qtp.RunQuickTestProStep;

public class RunQuickTestProStepConfig extends StepConfig {
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    //********************************************************************************
    // Attributes
    //********************************************************************************
    
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * The strings start as null; the storage marshaller writes no element for a null value.
     */
    private String baseTestPath = null;
    private String webAppUrl = null;
    private String resultPath = null;
    private String browser = null;
    
    /**
     * Both flags default to false, which is also what Boolean.valueOf yields for any text other
     * than "true" when the XML readers parse a flag.
     */
    private boolean failOnError = false;
    private boolean failOnWarning = false;

    //**********************************************************************************************
    // Constructors
    //**********************************************************************************************
    
    public RunQuickTestProStepConfig() {
        // null cannot bind to the boolean overload, so this uses the superclass constructor that
        // has a reference-typed parameter.
        super(null);
    }

    protected RunQuickTestProStepConfig(boolean newConfig) {
        super(newConfig);
    }

    //**********************************************************************************************
    // Accessors
    //**********************************************************************************************
    
    public void setBaseTestPath(String testScriptPath) {
        // The parameter is named testScriptPath, but its value is stored in baseTestPath.
        setDirty();
        this.baseTestPath = testScriptPath;
    }
    
    public String getBaseTestPath() {
        return baseTestPath;
    }

    public String getWebAppUrl() {
        return webAppUrl;
    }

    public void setWebAppUrl(String webAppUrl) {
        setDirty();
        this.webAppUrl = webAppUrl;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        setDirty();
        this.resultPath = resultPath;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        setDirty();
        this.browser = browser;
    }
    
    /**
     * @return Returns the failOnError.
     */
    public boolean isFailOnError() {
        return failOnError;
    }

    /**
     * @param failOnError
     *            The failOnError to set.
     */
    public void setFailOnError(boolean failOnError) {
        setDirty();
        this.failOnError = failOnError;
    }
    
    /**
     * @return Returns the failOnWarning.
     */
    public boolean isFailOnWarning() {
        return failOnWarning;
    }

    /**
     * @param failOnWarning
     *            The failOnWarning to set.
     */
    public void setFailOnWarning(boolean failOnWarning) {
        setDirty();
        this.failOnWarning = failOnWarning;
    }

    //**********************************************************************************************
    // Abstract Methods
    //**********************************************************************************************
    
    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#buildStep()
     */
    @Override
    public Step buildStep() {
        RunQuickTestProStep result = new RunQuickTestProStep(this);
        // Applied after construction so the common attributes end up on the built step.
        copyCommonStepAttributes(result);
        return result;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#getName()
     */
    @Override
    public String getName() {
        // For example, with no stored name this returns "Run QuickTest Pro"; a stored name is
        // returned as it is.
        return super.getName() != null ? super.getName() : "Run QuickTest Pro" ;
    }

    /**
     * @see com.torrotix.anthill3.domain.step.StepConfig#duplicate()
     */
    @Override
    public StepConfig duplicate() {
        RunQuickTestProStepConfig result = new RunQuickTestProStepConfig();
        
        // Common attributes come first, then the six fields read directly from this instance; each
        // setter marks the copy dirty, even for false flags.
        duplicateCommonAttributes(result);
        result.setBaseTestPath(baseTestPath);
        result.setWebAppUrl(webAppUrl);
        result.setResultPath(resultPath);
        result.setBrowser(browser);
        result.setFailOnError(failOnError);
        result.setFailOnWarning(failOnWarning);
        return result;
    }
}
