package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;

import java.io.File;

/**
 * Helper class that give the file path for storing report data to.
 * Report data is data that is not stored in the database but is 
 * intended for output through reporting module
 *
 */
public class ReportDataPathHelper {

    /**
     * Single shared instance; the class keeps no state, so one instance serves all callers.
     */
    private static ReportDataPathHelper instance = new ReportDataPathHelper();
    

    public static ReportDataPathHelper getInstance() {
        return instance;
    }

    ReportDataPathHelper() {
    }
    
    public String getBaseReportDataPath(JobTrace jobTrace) {
        String result = getBaseReportDataPath(jobTrace.getId());
        return result;
    }

    
    /**
     * The result always ends with a separator, so callers append a report type directly.
     */
    String getBaseReportDataPath(Long id) {
        String result = 
            "${anthill3/reports.dir}" + File.separator 
            + getDirForId(id) +  File.separator;
        
        return result;
    }
    
    public String getReportDataPath(JobTrace jobTrace, String reportType) {
        String result = getBaseReportDataPath(jobTrace) + reportType + File.separator + "data" + File.separator;
        
        return result;
    }
    
    /**
     * Splits the id into three-digit groups from the right, in reverse order: 1234567 gives
     * "567/234/1" and 123 gives "123". No trailing separator is added.
     */
    private String getDirForId(Long id) {
        
        // each dir name can be no more than 3 chars
        
        StringBuilder dir = new StringBuilder();
        
        String idStr = String.valueOf(id);

        int end = idStr.length();
        int start = Math.max(0, end - 3);
        
        for (int i = 0; i * 3 < idStr.length(); i++) {
            dir.append(idStr.substring(start, end));
            // Only adds a separator when digits remain to the left of this group.
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            
            end = start;
            start = Math.max(0, end - 3);
        }
        
        return dir.toString();
    }
    
    
}
