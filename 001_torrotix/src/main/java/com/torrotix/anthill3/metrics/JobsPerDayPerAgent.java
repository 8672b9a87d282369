package com.torrotix.anthill3.metrics;

import java.io.Serializable;
import java.util.Date;

public class JobsPerDayPerAgent implements Serializable {
    /**
     * Serial version UID needed by serializable.
     */
    private static final long serialVersionUID = 9110883552905339564L;

    /**
     * Agent id in the DB.
     */
    private Long agentId = null;

    /**
     * The agent name.
     */
    private String agentName = null;

    /**
     * Number of jobs the agent ran in a day.
     */
    private Long jobs = null;
    
    /**
     * The date.
     */
    private Date date = null;

    /**
     * Constructs the metric.
     *
     * @param  jobs        Number of jobs the agent ran in a day
     * @param  date        Date the jobs occurred.
     * @param  agentId     agent id
     * @param  agentName   agent name
     */
    public JobsPerDayPerAgent(
            Long jobs,
            Date date,
            Long agentId,
            String agentName) {

        // The argument order is jobs, date, id, name, unlike AgentTotalUsage (id, name, usage).
        // jobs and agentId are both Long, so a swapped call still compiles.
        this.agentId = agentId;
        this.agentName = agentName;
        this.jobs = jobs;
        setDay(date);
    }

    /**
     * @return Returns the agentName.
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * @return Returns the agentId.
     */
    public Long getAgentId() {
        return agentId;
    }

    /**
     * @return Returns the number of jobs.
     */
    public Long getJobs() {
        return jobs;
    }

    public Date getDay() {
        return date == null ? null : (Date) date.clone();
    }

    /**
     * Stores a copy so later changes to the caller's Date do not alter this metric. Null stays
     * null.
     */
    private void setDay(Date day) {
        this.date = day == null ? null : (Date)day.clone();
    }
}
