package com.torrotix.anthill3.services.logging;

import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.Service;

import java.io.IOException;
import java.io.InputStream;

/**
 *  LogFileService
 */
public abstract class LogFileService 
    implements Service {
    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    public static LogFileService getInstance() {
        // Looks up the "log-file-service" bean on every call and casts it, so the Spring
        // configuration decides which subclass callers get.
        return (LogFileService) SpringSupport.getInstance().getBean("log-file-service");
    }

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    //----------------------------------------------------------------------------------------------
    /**
     *  Constructor.
     */
    public LogFileService() {
        // No state of its own; subclasses decide how getFileInputStream reaches the file.
        super();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * This method returns an InputStream over the given file
     * 
     * @param relativePath relative path from the log directory
     * @return InputStream on the specified file
     * @throws InternalServiceException 
     */
    public abstract InputStream getFileInputStream(String relativePath) 
    throws IOException, InternalServiceException;
}
