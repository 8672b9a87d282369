/*
 * Holds, for one command, the errors found in its log file and its output file together with the
 * URL of each file's content. The constructor and setters are package-private, so only code in
 * this package can fill it in, while the getters are public.
 */
package com.torrotix.anthill3.runtime.scripting.helpers;

import java.io.Serializable;

/**
 * Holds the errors/failures found in a command's log file
 * and output file and the URLs of their content.
 */
public class CommandTraceErrorSummary implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form compatible as long as the fields
     * themselves stay unchanged.
     */
    private static final long serialVersionUID = 91287346912634129L;
    
    protected String commandName;
    
    protected String logURL;
    protected String logErrors;
    
    protected String outputURL;
    protected String outputErrors;
    
    CommandTraceErrorSummary() {
    }
    
    public String getCommandName() {
        return commandName;
    }
    
    void setCommandName(String commandName) {
        this.commandName = commandName;
    }
    
    public String getLogURL() {
        return logURL;
    }
    
    void setLogURL(String logURL) {
        this.logURL = logURL;
    }
    
    public String getLogErrors() {
        return logErrors;
    }
    
    void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }
    
    public String getOutputURL() {
        return outputURL;
    }
    
    void setOutputURL(String outputURL) {
        this.outputURL = outputURL;
    }
    
    public String getOutputErrors() {
        return outputErrors;
    }
    
    void setOutputErrors(String outputErrors) {
        this.outputErrors = outputErrors;
    }
}
