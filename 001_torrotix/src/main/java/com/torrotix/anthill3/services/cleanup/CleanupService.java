/*
 * Abstract entry point for running a cleanup on behalf of a persistent requester; getInstance()
 * fetches the implementation from the Spring bean "cleanup-service" on first use and caches it
 * under the class lock.
 */
package com.torrotix.anthill3.services.cleanup;

import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.spring.SpringSupport;

import org.apache.log4j.Logger;

public abstract class CleanupService {

    protected final static Logger log =
        Logger.getLogger(CleanupService.class);


    private static CleanupService instance = null;


    public static synchronized CleanupService getInstance() {
        if (instance == null) {
            instance = (CleanupService) SpringSupport.getInstance().getBean("cleanup-service");
        }
        return instance;
    }


    public abstract boolean runCleanup(Persistent requester);
}
