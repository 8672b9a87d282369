/*
 * Names the remote log file service and its method for fetching one file.
 */
package com.torrotix.anthill3.services.logging;

/**
 *  LogFileServiceConstants
 */
public interface LogFileServiceConstants {
    public static final String SERVICE_NAME = "LogFileService";
    
    public static final String FILE_GET_NAME = "FILE_GET";
}
