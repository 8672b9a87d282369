/*
 * Abstract entry point for running reports by name and fetching their metadata. getInstance lazily
 * creates one shared implementation through ClassServiceLoader, and every caller of getInstance
 * gets that same object.
 */
package com.torrotix.anthill3.services.report;

import com.torrotix.anthill3.AnthillException;
import com.torrotix.commons.service.ClassServiceLoader;

public abstract class ReportService {
    private static ReportService instance = null;
    
    /**
     * The method is synchronized, so concurrent first calls create only one instance. Which
     * subclass is used depends on what the loader resolves for ReportService.
     */
    public synchronized static ReportService getInstance() {
        if (instance == null) {
            ClassServiceLoader loader = ClassServiceLoader.getInstance(ReportService.class);
            instance = ( ReportService )loader.loadService(ReportService.class);
        }
        
        return instance;
    }

    public abstract ReportOutput runReport(String name)
    throws AnthillException;
    
    public abstract ReportOutput runReport(String name, Object[] parameterArray)
    throws AnthillException;
    
    public abstract ReportMetaData getReportMetaData(String name)
    throws AnthillException;
}
