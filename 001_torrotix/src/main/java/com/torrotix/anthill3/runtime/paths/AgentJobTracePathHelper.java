package com.torrotix.anthill3.runtime.paths;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;

/**
 * Builds agent-side job trace paths. The path is derived only from the job trace id.
 */
public class AgentJobTracePathHelper {

    /**
     * Instance for singleton pattern.
     */
    private static AgentJobTracePathHelper instance = new AgentJobTracePathHelper();

    /**
     * Get the singleton instance.
     * @return the singleton.
     */
    public static AgentJobTracePathHelper getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    private AgentJobTracePathHelper() {}

    /**
     * Get the base path for a job trace log on an agent.
     * @param jobTrace The jobtrace to get the base path for.
     * @return A base path.
     */
    public String getBaseJobTracePath(JobTrace jobTrace) {
        // The work.dir placeholder is left unexpanded. A job trace with id 42 gives
        // "${anthill3/work.dir}/42".
        String result = "${anthill3/work.dir}/" + jobTrace.getId(); //$NON-NLS-1$
        
        return result;
    }
}
