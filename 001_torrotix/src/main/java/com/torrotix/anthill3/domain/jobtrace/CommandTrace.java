package com.torrotix.anthill3.domain.jobtrace;

import com.torrotix.anthill3.domain.agent.Agent;
import com.torrotix.anthill3.domain.persistent.AbstractPersistentDependent;
import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.Duration;

import java.io.Serializable;
import java.util.Date;

/**
 * Stores information about the working of a command.
 * These traces are used for keeping track of a job at runtime.
 */
public class CommandTrace
    extends AbstractPersistentDependent
    implements Serializable {

    private static final long serialVersionUID = -6651876661722083492L;
    protected Handle agentHandle = null;
    /**
     * Not serialized; after deserialization only agentHandle remains and getAgent() loads the
     * agent from it again.
     */
    private transient Agent agent = null;
    private int seq = 0;
    private StepTrace stepTrace = null;
    private String name = null;
    private JobStatusEnum status = null;
    private Date startDate = null;
    private Date endDate = null;
    protected com.torrotix.devilfish.common.Handle commandHandle = null;


    /**
     * Constructor. The agent name is used as the trace name.
     */
    protected CommandTrace(StepTrace stepTrace, Agent agent, int seq) {
        // With a null agent the trace name is null as well.
        this(stepTrace, agent, (agent != null) ? agent.getName() : null, seq);
    }


    /**
     * Constructor.
     */
    protected CommandTrace(
        StepTrace stepTrace,
        Agent agent,
        String name,
        int seq) {
        this.seq = seq;
        this.stepTrace = stepTrace;
        this.agent = agent;
        // A null agent leaves agentHandle null, so getAgent() then always returns null.
        if (agent != null) {
            this.agentHandle = new Handle(agent);
        }
        this.name = name;
        // Registers the owning step trace as the persistence owner of this dependent object.
        this.setOwner(stepTrace);
    }


    /**
     * Constructor taking the handle of the agent.
     */
    protected CommandTrace(
        StepTrace stepTrace,
        Handle handle,
        String name,
        int seq) {
        this.seq = seq;
        this.stepTrace = stepTrace;
        this.agentHandle = handle;
        this.name = name;
        this.setOwner(stepTrace);
    }



    /**
     * @return the StepTrace this command trace belongs to.
     */
    public StepTrace getStepTrace() {
        return this.stepTrace;
    }


    /**
     * @return the sequence number for this trace
     */
    public int getSeq() {
        return this.seq;
    }


    /**
     * @return the name for this trace
     */
    public String getName() {
        return this.name;
    }


    /**
     * @return the agent for this trace
     */
    public Agent getAgent() {
        // Loads the agent on first call and caches it; later calls return the cached instance.
        if (this.agent == null && this.agentHandle != null) {
            this.agent = (Agent) this.agentHandle.dereference();
        }
        return this.agent;
    }


    /**
     * @return the status.
     */
    public JobStatusEnum getStatus() {
        return this.status;
    }


    /**
     * @param status the status to set.
     */
    public void setStatus(JobStatusEnum status) {
        // Marks the trace dirty even when the new status equals the current one.
        this.setDirty();
        this.status = status;
    }


    /**
     * @return the startDate.
     */
    public Date getStartDate() {
        // Dates are copied on the way in and out, so callers can never change the stored values
        // through a returned or passed Date.
        return (this.startDate == null) ? null : (Date) this.startDate.clone();
    }


    /**
     * @param startDate the startDate to set.
     */
    public void setStartDate(Date startDate) {
        this.setDirty();
        this.startDate = (startDate == null) ? null : (Date) startDate.clone();
    }


    /**
     * @return the endDate.
     */
    public Date getEndDate() {
        return (this.endDate == null) ? null : (Date) this.endDate.clone();
    }

    /**
     * @param endDate the endDate to set.
     */
    public void setEndDate(Date endDate) {
        this.setDirty();
        this.endDate = (endDate == null) ? null : (Date) endDate.clone();
    }


    /**
     * @return the duration
     */
    public Duration getDuration() {
        // Passes a null start or end date straight to Duration; unlike JobTrace.getDuration(),
        // nothing here checks for a missing start.
        return new Duration(this.getStartDate(), this.getEndDate());
    }


    /**
     * @return the commandHandle.
     */
    public com.torrotix.devilfish.common.Handle getCommandHandle() {
        return this.commandHandle;
    }


    /**
     * @param commandHandle the commandHandle to set.
     */
    public void setCommandHandle(com.torrotix.devilfish.common.Handle commandHandle) {
        this.setDirty();
        this.commandHandle = commandHandle;
    }


    /**
     * @return A String representation of this object.
     */
    @Override
    public String toString() {
        return this.toString(0);
    }


    /**
     * @param tabCount the number of tabs to indent each line with
     * @return A String representation of this object.
     */
    public String toString(int tabCount) {
        // A tabCount of zero or less gives no indentation.
        StringBuilder tab = new StringBuilder();
        for (int ii = 0; ii < tabCount; ii++) {
            tab.append("\t");
        }

        StringBuilder s = new StringBuilder(tab.toString());
        s.append(this.getClass().getName()).append(" [");

        // Prints the handle rather than calling getAgent(), so toString() never loads the agent.
        s.append("\n").append(tab).append("  agentHandle  : ").append(String.valueOf(agentHandle));
        s.append("\n").append(tab).append("  startDate    : ").append(String.valueOf(this.getStartDate()));
        s.append("\n").append(tab).append("  endDate      : ").append(String.valueOf(this.getEndDate()));
        s.append("\n").append(tab).append("  status       : ").append(String.valueOf(this.status));
        s.append("\n").append(tab).append("  commandHandle: ").append(String.valueOf(this.commandHandle));

        s.append("\n").append(tab).append("]");

        return s.toString();
    }
}
