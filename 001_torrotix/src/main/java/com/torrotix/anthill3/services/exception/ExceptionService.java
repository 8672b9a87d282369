package com.torrotix.anthill3.services.exception;

import org.apache.log4j.Logger;

public class ExceptionService {
    private static final Logger log = Logger.getLogger(ExceptionService.class.getName());
    
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static ExceptionService instance = new ExceptionService();
    
    public static ExceptionService getInstance() {
        return instance;
    }
    
    private ExceptionService() {
        
    }
    
    /**
     * Handles a system exception by logging it
     * @param t the exception
     */
    public void handleSystemException(Throwable t) {
        // Passing the throwable as the message too logs its toString and its stack trace at error
        // level.
        log.error(t, t);
    }
}
