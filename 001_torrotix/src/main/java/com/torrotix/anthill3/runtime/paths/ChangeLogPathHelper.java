package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;

import java.io.File;

public class ChangeLogPathHelper {

    /**
     * Instance for singleton pattern.
     */
    private static ChangeLogPathHelper instance = new ChangeLogPathHelper();
    
    
    /**
     * Get the singleton instance.
     * @return the singleton.
     */
    public static ChangeLogPathHelper getInstance() {
        return instance;
    }

    
    /**
     * Constructor.
     */
    private ChangeLogPathHelper() {}
    
    
    /**
     * Get the directory for job trace change logs on this agent.
     * @param jobTrace The jobtrace for the job to retrieve.
     * @return The directory for job trace logs.
     */
    public String getAgentChangeLogDirPath(JobTrace jobTrace) {
        // Appends the changelog folder to the agent base path, e.g. "${anthill3/work.dir}/42" +
        // separator + "changelog".
        return 
            AgentJobTracePathHelper.getInstance().getBaseJobTracePath(jobTrace)
            + File.separator
            + "changelog"; //$NON-NLS-1$
    }
    
    
    /**
     * Get the change log dir path for a job trace on the server.
     * @param jobTrace The jobtrace to retrieve the path for.
     * @return The path to change logs for the job.
     */
    public String getServerChangeLogDirPath(JobTrace jobTrace) {
        // On the server the id is nested, so id 1234567 gives
        // "${anthill3/var.dir}/changelog/567/234/1".
        return "${anthill3/var.dir}" //$NON-NLS-1$
            + File.separator
            + "changelog" //$NON-NLS-1$
            + File.separator
            + getDirForId(jobTrace.getId());
    }
    

    /**
     * For a given ID, generates a directory string resembling "000/999/888/777"
     * @param id
     * @return String representing the directory path.
     */
    private String getDirForId(Long id) {
        
        // Splits the decimal id into groups of three digits, taken from the right, with the lowest
        // group first and no zero padding.
        StringBuilder dir = new StringBuilder();
        String idStr = String.valueOf(id);
        
        int end = idStr.length();
        int start = Math.max(0, end - 3);
        
        // For "1234567" the loop runs for i = 0, 1 and 2 and appends "567/", "234/" and then "1".
        for (int i = 0; ((i * 3) < idStr.length()); i++) {
            dir.append(idStr.substring(start, end));
            // A separator is added only while more digits remain to the left, so "123" gives "123"
            // with no trailing separator.
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            
            end = start;
            start = Math.max(0, end - 3);
        }
        
        return dir.toString();
    }
}
