package com.torrotix.anthill3.services.workflow;

/**
 * Container to store the parameters used when executing a workflow
 */
public class WorkflowExecutionParameters {

    /**
     * Indicates whether this workflow should be rescheduled on failure (because
     * of an unavailable resources)
     */
    private boolean reschedulable = false;
    /**
     * The next scheduled execution time should be this amount of minutes after
     * now
     */
    private int rescheduleMinutesOffset = 10;
    /**
     * Inidicate the workflow is in recovery
     */
    private boolean recover = false;
    /**
     * Inidicate the workflow is in restart mode
     */
    private boolean restart = false;


    /**
     * @return the rescheduleable
     */
    public boolean isReschedulable() {
        // All flags default to false, so a new instance describes a plain run that is not
        // rescheduled, recovered or restarted.
        return reschedulable;
    }


    /**
     * @param rescheduleable
     *            the rescheduleable to set
     */
    public void setReschedulable(boolean rescheduleable) {
        this.reschedulable = rescheduleable;
    }


    /**
     * @return the rescheduleMinutesOffset
     */
    public int getRescheduleMinutesOffset() {
        // Defaults to 10 minutes. The setter accepts any int, including zero or negative values,
        // without checking.
        return rescheduleMinutesOffset;
    }


    /**
     * @param rescheduleMinutesOffset
     *            the rescheduleMinutesOffset to set
     */
    public void setRescheduleMinutesOffset(int rescheduleMinutesOffset) {
        this.rescheduleMinutesOffset = rescheduleMinutesOffset;
    }


    /**
     * @return the recover
     */
    public boolean isRecover() {
        return recover;
    }


    /**
     * @param recover
     *            the recover to set
     */
    public void setRecover(boolean recover) {
        this.recover = recover;
    }


    /**
     * @return the restart
     */
    public boolean isRestart() {
        return restart;
    }


    /**
     * @param restart
     *            the restart to set
     */
    public void setRestart(boolean restart) {
        this.restart = restart;
    }
}
