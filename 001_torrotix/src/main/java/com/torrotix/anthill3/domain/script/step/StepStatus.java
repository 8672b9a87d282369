/*
 * Decides whether a job's step history meets a set of statuses, as a step pre-condition. The
 * factories set two flags: checkAncestors lets the walk go past the newest counted step, and start
 * sets the default verdict and inverts the per-step test. With start true ("prior" and "all") the
 * job loop looks for a step that is not listed; with start false ("any") it looks for one that is.
 * matches on a JobTrace calls matches on each StepTrace, and both add to the shared result
 * message.
 */
package com.torrotix.anthill3.domain.script.step;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.logic.Criteria;

public class StepStatus extends Criteria {
    final JobStatusEnum[] statuses;
    final boolean checkAncestors;
    /**
     * When true, a step matches if its status is listed; when false, the per-step result is
     * inverted, so a listed status makes the step report false.
     */
    final boolean start;

    public static StepStatus priorIs(JobStatusEnum status) {
        return priorIn(new JobStatusEnum[] { status } );
    }

    public static StepStatus priorIn(JobStatusEnum[] statuses) {
        return new StepStatus(statuses, false, true);
    }

    public static StepStatus allPriorAre(JobStatusEnum status) {
        return allPriorIn(new JobStatusEnum[] { status } );
    }

    public static StepStatus allPriorIn(JobStatusEnum[] statuses) {
        return new StepStatus(statuses, true, true);
    }

    public static StepStatus anyPriorIs(JobStatusEnum status) {
        return anyPriorIn(new JobStatusEnum[] { status } );
    }

    public static StepStatus anyPriorIn(JobStatusEnum[] statuses) {
        return new StepStatus(statuses, true, false);
    }

    public StepStatus(JobStatusEnum[] statuses, boolean checkAncestors, boolean start) {
        // Copies the array so that later changes to the caller's array don't alter this criteria.
        this.statuses = (statuses == null) ? null : statuses.clone();
        this.checkAncestors = checkAncestors;
        this.start = start;
    }

    /**
     * @see Criteria#matches(java.lang.Object)
     */
    public boolean matches(Object obj) {
        StringBuilder messagebuffer = new StringBuilder();
        boolean match;
        
        if (obj instanceof JobTrace) {
            // With no counted steps the verdict stays at start: true for prior and all, false for
            // any.
            match = start;
            JobTrace jobTrace = (JobTrace)obj;
            StepTrace[] steps = jobTrace.getStepTraceArray();
            // Walks from the newest step back; steps flagged to ignore their failures are skipped
            // entirely.
            for (int i = steps.length - 1; i >= 0; i--) {
                if (!steps[i].isIgnoreMyFailures()) {
                    // Example, anyPrior(A) over steps with statuses [B, A, B]: index 2 returns
                    // true, so the loop goes on; index 1 returns false, so match becomes true and
                    // the loop stops.
                    if (!matches(steps[i])) {
                        match = !start;
                        break;
                    }
                    else if (!checkAncestors) {
                        // For priorIs and priorIn, only the newest counted step decides.
                        break;
                    }
                }
            }
        }
        else if (obj instanceof StepTrace) {
            match = !start;
            StepTrace stepTrace = (StepTrace)obj;
            for (int s = 0; s < statuses.length; s++) {
                if (messagebuffer.length() != 0) {
                    messagebuffer.append(", ");
                }
                messagebuffer.append(String.valueOf(statuses[s]));
                if (stepTrace.getStatus().equals(statuses[s])) {
                    match = start;
                    break;
                }
            }
            messagebuffer.insert(0, "StepStatus " + stepTrace.getStatus() + " of job [" + stepTrace.getSeq() + "] was" + (match ? "" : " not") + " in {");
            messagebuffer.append("}");
        }
        else {
            match = false;
            messagebuffer.append("StepStatus criteria can only be used to validate step pre-conditions (was used on " + (obj== null ? "null" : obj.getClass().getName()) + ")");
        }
        
        // Each call, including the nested per-step ones, puts the earlier result text first, so
        // the final message covers every step examined.
        if (getResultMessage() != null) {
            messagebuffer.insert(0, getResultMessage() + "\n");
        }
        setResultMessage(messagebuffer.toString());
        return match;
    }
}
