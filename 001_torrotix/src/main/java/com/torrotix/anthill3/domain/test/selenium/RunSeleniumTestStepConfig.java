package com.torrotix.anthill3.domain.test.selenium;

import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.step.Step;
import com.torrotix.anthill3.step.test.selenium.RunSeleniumTestStep;

/**
 * Settings from which a RunSeleniumTestStep is built. Every field is a String, the port included,
 * and each one starts as null.
 */
public class RunSeleniumTestStepConfig extends StepConfig {
    
    private static final long serialVersionUID = 6970320446428379175L;

    /**
     * Path to selenium .suite file
     */
    private String testSuitePath = null;
    
    /**
     * Path of html to load into selenium browser
     */
    private String webAppUrl = null;
    
    /**
     * Browser to be used by selenium
     */
    private String browser = null;
    
    /**
     * path to put appended selenium xml
     */
    private String results = null;
    
    /**
     * Port used by selenium
     */
    private String port = null;

    public RunSeleniumTestStepConfig() {
        super(null);
    }
    
    protected RunSeleniumTestStepConfig(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Set the name of the .suite file
     * @param testSuitePath
     */
    public void setTestSuitePath(String testSuitePath) {
        setDirty();
        this.testSuitePath = testSuitePath;
    }
    
    /**
     * Retrieve the path of the .suite file
     */
    public String getTestSuitePath() {
        return testSuitePath;
    }
    
    /**
     * @return web-app-url
     */
    public String getWebAppUrl() {
        return webAppUrl;
    }
    
    /**
     * @param url
     */
    public void setWebAppUrl(String url) {
        setDirty();
        webAppUrl = url;
    }
    
    public String getBrowser() {
        return browser;
    }
    
    /**
     * @param browser
     */
    public void setBrowser(String browser) {
        setDirty();
        this.browser = browser;
    }
    
    public String getResults() {
        return results;
    }
    
    /**
     * @param results
     */
    public void setResults(String results) {
        setDirty();
        this.results = results;
    }
    
    public String getPort() {
        return port;
    }
    
    /**
     * @param port
     */
    public void setPort(String port) {
        setDirty();
        this.port = port;
    }

    /**
     * @return RunSeleniumTestStep
     */
    public Step buildStep() {
        // The step is built from this config, then receives the attributes shared by all steps.
        RunSeleniumTestStep result = new RunSeleniumTestStep(this);
        copyCommonStepAttributes(result);
        return result;
    }
    
    /**
     * Falls back to a fixed label while no name has been set, so the step always has a display
     * name.
     */
    public String getName() {
        return (super.getName() != null ? super.getName() : "Run Selenium Tests");
    }
    
    
    
    /**
     * Copies the common attributes and then every Selenium field. The values are Strings, so the
     * copy and the original can share them.
     */
    public StepConfig duplicate() {
        RunSeleniumTestStepConfig result = new RunSeleniumTestStepConfig();
    
        duplicateCommonAttributes(result);
        
        result.setTestSuitePath(testSuitePath);
        result.setWebAppUrl(webAppUrl);
        result.setBrowser(browser);
        result.setResults(results);
        result.setPort(port);
        
        return result;
    }

}
