/*
 * Builds a RunSeleniumTestCommand from a Selenium test step config. The agent work directory is
 * set as given. The test suite path, web app URL, browser, results and port are each passed
 * through the inherited resolve and stored. Environment variables are added last, and the command
 * carries the secure property values from its construction.
 */
package com.torrotix.anthill3.command.test.selenium;

import com.torrotix.anthill3.command.ShellCommandBuilderBase;
import com.torrotix.anthill3.domain.test.selenium.RunSeleniumTestStepConfig;
import com.torrotix.command.path.Path;
import com.torrotix.command.test.selenium.RunSeleniumTestCommand;

public class SeleniumCommandBuilder extends ShellCommandBuilderBase {
    /**
     * Builds a RunSeleniumTestCommand from the specified config.
     * 
     * @param config
     * @param workDirPath
     * @return RunSeleniumTestCommand
     */
    public RunSeleniumTestCommand buildRunSeleniumTestCommand(RunSeleniumTestStepConfig config, Path workDirPath) {
        RunSeleniumTestCommand result = new RunSeleniumTestCommand(getSecurePropertyValues());
        result.setWorkDirPath(workDirPath);
        
        String testSuitePath = resolve(config.getTestSuitePath());
        result.setTestSuitePath(testSuitePath);
        
        String webAppUrl = resolve(config.getWebAppUrl());
        result.setWebAppUrl(webAppUrl);
        
        String browser = resolve(config.getBrowser());
        result.setBrowser(browser);
        
        String results = resolve(config.getResults());
        result.setResults(results);
        
        // The port stays a resolved string, so nothing here checks that it is a number.
        String port = resolve(config.getPort());
        result.setPort(port);
        
        addEnvironmentVariables(result);
        
        return result;
    }
}
