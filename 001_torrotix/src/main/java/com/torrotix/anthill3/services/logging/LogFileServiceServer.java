/*
 * Serves log files as buffered input streams. The caller's relative path first has its slashes and
 * backslashes changed to the platform separator. It is then resolved through the VarService
 * instance and opened with RemoteLogFileFactory. Subclasses can override getVarService to supply
 * another resolver.
 */
package com.torrotix.anthill3.services.logging;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Reads log files from the server.
 * 
 */
public class LogFileServiceServer 
    extends LogFileService {
    private static final Logger log = Logger.getLogger(LogFileServiceServer.class.getName());
    
    public String getServiceName() {
        return "LogFileService";
    }


    @Override
    public InputStream getFileInputStream(String relativePath) throws IOException {
        InputStream result = null;

        // correct separator if needed
        relativePath = correctLogNameSeparators(relativePath);
        
        log.debug("Getting file: " + relativePath);
        
        // resolve path
        String resolvedPath = getVarService().resolve(relativePath);
        log.debug("Getting (resolved) file: " + resolvedPath);
        
        // get log file
        ILogFile logFile = RemoteLogFileFactory.getInstance(resolvedPath, true);
        
        // The caller owns the returned stream and must close it.
        result = new BufferedInputStream(logFile.getInputStream());
        
        return result;
    }
    
    
    protected String correctLogNameSeparators(String logName) {
        // Each run of mixed separators collapses to one, so "logs\\/app.log" becomes
        // "logs/app.log" on Unix. quoteReplacement keeps a Windows backslash from being read as an
        // escape.
        return logName.replaceAll("[\\\\/]+", Matcher.quoteReplacement(File.separator));
    }
    

    protected VarService getVarService() {
        return VarService.getInstance();
    }
}
