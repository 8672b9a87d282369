/*
 * Lists each workflow status as a named constant carrying a display color, a done flag, flags for
 * the operations it allows, and a weight. Lookup by display name goes through the commons-lang
 * Enum registry, which each constant joins when it is built. Weights let compare pick the more
 * significant of two statuses, and toString gives back the same name that getEnum accepts.
 */
package com.torrotix.anthill3.domain.workflow;

/**
 * Workflow status values with their display color and allowed operations.
 */
public class WorkflowStatusEnum extends org.apache.commons.lang.enums.Enum {
    
    /**
     * Finds a constant by its display name, for example "Complete (Warning)" gives COMPLETE_WARN;
     * commons-lang returns null for a name no constant uses.
     */
    public static WorkflowStatusEnum getEnum(String name) {
        return (WorkflowStatusEnum) WorkflowStatusEnum.getEnum(WorkflowStatusEnum.class, name);
    }

    private static final long serialVersionUID = 5391960439712178218L;
    
    private final String htmlColor;
    private final boolean done;
    private final boolean abortable;
    private final boolean forceAbortable;
    private final boolean prioritizable;
    private final boolean suspendable;
    private final boolean resumable;
    /**
     * Ranks statuses for compare. Done outcomes other than ABORTED are weighted FAILED 4, ERROR 3,
     * COMPLETE_WARN 2 and COMPLETE 1; every other status is 0.
     */
    private final int weight;
    
    /**
     * These named booleans make the constructor calls below readable; they are only labels, so
     * each must sit in the parameter position it names.
     */
    private final static boolean DONE = true;
    private final static boolean NOT_DONE = false;

    private final static boolean ABORTABLE = true;
    private final static boolean NOT_ABORTABLE = false;

    private final static boolean PRIORITIZABLE = true;
    private final static boolean NOT_PRIORITIZABLE = false;

    private final static boolean SUSPENDABLE = true;
    private final static boolean NOT_SUSPENDABLE = false;

    private final static boolean RESUMABLE = true;
    private final static boolean NOT_RESUMABLE = false;
    
    private final static boolean FORCE_ABORTABLE = true;
    private final static boolean NOT_FORCE_ABORTABLE = false;

    /**
     * Each constant is registered under its name by the Enum superclass, so names must be unique.
     * The argument order is name, color, done, abortable, forceAbortable, prioritizable,
     * suspendable, resumable, weight.
     */
    public static final WorkflowStatusEnum COMPLETE = new WorkflowStatusEnum("Complete", "#8dd889", DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 1);
    public static final WorkflowStatusEnum COMPLETE_WARN = new WorkflowStatusEnum("Complete (Warning)", "#f4e48f", DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 2);
    public static final WorkflowStatusEnum FAILED = new WorkflowStatusEnum("Failed", "#c86f6f", DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 4);
    public static final WorkflowStatusEnum ERROR = new WorkflowStatusEnum("Error", "#c86f6f", DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 3);

    public static final WorkflowStatusEnum ABORTED = new WorkflowStatusEnum("Aborted", "lightgray", DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);
    public static final WorkflowStatusEnum QUEUED = new WorkflowStatusEnum("Queued", "lightgray", NOT_DONE, ABORTABLE, NOT_FORCE_ABORTABLE, PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);
    public static final WorkflowStatusEnum RUNNING = new WorkflowStatusEnum("Running", "#f6f4d8", NOT_DONE, ABORTABLE, NOT_FORCE_ABORTABLE, PRIORITIZABLE, SUSPENDABLE, NOT_RESUMABLE, 0);
    public static final WorkflowStatusEnum SUSPENDING = new WorkflowStatusEnum("Suspending", "#FFCC66", NOT_DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);
    public static final WorkflowStatusEnum SUSPENDED = new WorkflowStatusEnum("Suspended", "#FFCC66", NOT_DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, RESUMABLE, 0);
    public static final WorkflowStatusEnum WAITING_ON_AGENTS = new WorkflowStatusEnum("Waiting on Agents", "lightgray", NOT_DONE, ABORTABLE, NOT_FORCE_ABORTABLE, PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);
    /**
     * ABORTING is the only status that allows a forced abort, and it cannot be aborted normally a
     * second time.
     */
    public static final WorkflowStatusEnum ABORTING = new WorkflowStatusEnum("Aborting", "lightgray", NOT_DONE, NOT_ABORTABLE, FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);
    public static final WorkflowStatusEnum RESTARTING = new WorkflowStatusEnum("Restarting", "#f6f4d8", NOT_DONE, NOT_ABORTABLE, NOT_FORCE_ABORTABLE, NOT_PRIORITIZABLE, NOT_SUSPENDABLE, NOT_RESUMABLE, 0);

    private WorkflowStatusEnum(String name, String htmlColor, boolean done, boolean abortable, boolean forceAbortable, boolean prioritizable, boolean suspendable, boolean resumable, int weight) {
        super(name);

        this.htmlColor = htmlColor;
        
        this.done = done;
        this.abortable = abortable;
        this.forceAbortable = forceAbortable;
        this.prioritizable = prioritizable;
        this.suspendable = suspendable;
        this.resumable = resumable;
        this.weight = weight;

    }
    
    public String getColor() {
        return htmlColor;
    }
    
    /**
     * Only the two completed statuses count as success; FAILED, ERROR and ABORTED are done but not
     * successful.
     */
    public boolean isSuccess() {
        return this.equals(COMPLETE) || this.equals(COMPLETE_WARN);
    }
    
    public boolean isDone() {
        return done;
    }
    
    public boolean isAbortable() {
        return abortable;
    }

    public boolean isForceAbortable() {
        return forceAbortable;
    }

    public boolean isPrioritizable() {
        return prioritizable;
    }

    public boolean isSuspendable() {
        return suspendable;
    }

    public boolean isResumable() {
        return resumable;
    }
    
    /**
     * Returns the status with the higher weight. A null argument returns this, and a tie returns
     * the argument. For example, FAILED.compare(COMPLETE) gives FAILED because 4 > 1,
     * COMPLETE.compare(ERROR) gives ERROR, and RUNNING.compare(QUEUED) gives QUEUED because both
     * weigh 0.
     */
    public WorkflowStatusEnum compare(WorkflowStatusEnum status) {
        if (status == null 
            || this.weight > status.weight) { 
            return this;
        }
        
        return status;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Returns the display name, so the result can be passed back to getEnum.
        return getName();
    }
}
