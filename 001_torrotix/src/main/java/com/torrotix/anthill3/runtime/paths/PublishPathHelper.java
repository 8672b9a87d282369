/*
 * Declares how publish paths and FileInfo descriptors are found for a job trace, given either the
 * trace or its id as a string, and hands out one shared implementation. That instance is the
 * Spring bean publish-path-helper, fetched the first time getInstance finds none.
 */
package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.spring.SpringSupport;
import com.torrotix.devilfish.services.file.FileInfo;

/**
 * A helper class used to determine publish file paths.<br>
 */
public abstract class PublishPathHelper {

    private static PublishPathHelper instance;

    public static PublishPathHelper getInstance() {

        if (instance == null) {
            createInstance();
        }
        return instance;
    }


    /**
     * The null test is repeated under the lock so that threads racing past the check in
     * getInstance assign the bean only once.
     */
    private static synchronized void createInstance() {

        if (instance == null) {
            instance = (PublishPathHelper) SpringSupport.getInstance().getBean("publish-path-helper");
        }
    }


    public abstract String getBasePublishPath(JobTrace jobTrace);
    public abstract String getBasePublishPath(String jobTraceIdStr);

    public abstract String getPublishPath(JobTrace jobTrace, String reportName);
    public abstract String getPublishPath(String jobTraceIdStr, String reportName);

    public abstract FileInfo getBasePublishFileInfo(JobTrace jobTrace);
    public abstract FileInfo getBasePublishFileInfo(String jobTraceIdStr);

    public abstract FileInfo getPublishFileInfo(JobTrace jobTrace, String reportName);
    public abstract FileInfo getPublishFileInfo(String jobTraceIdStr, String reportName);
}
