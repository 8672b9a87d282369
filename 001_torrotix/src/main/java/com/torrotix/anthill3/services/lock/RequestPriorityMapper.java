package com.torrotix.anthill3.services.lock;

import com.torrotix.anthill3.domain.jobtrace.buildlife.BuildLifeJobTrace;
import com.torrotix.anthill3.domain.jobtrace.operations.OperationsJobTrace;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.locking.RequestPriority;
import com.torrotix.anthill3.locking.RequestPriority.BasePriority;
import com.torrotix.commons.locking.LockAcquirer;

import java.util.Date;

/**
 * class to generate {@link RequestPriority} instances.
 */
public class RequestPriorityMapper {
    
    
    /**
     * 
     * Determines the {@link BasePriority} that should be used 
     * based on the given acquire priority.
     * @return The BasePriority for this acquire priority.
     */
    public BasePriority getBasePriority(int priority) {
        // Only the sign matters: 0 gives NORMAL, -3 gives LOW and 7 gives HIGH.
        BasePriority result;
        
        if (priority == 0) {
            result = BasePriority.NORMAL;
        }
        else if (priority < 0) {
            result = BasePriority.LOW;
        }
        else {
            result = BasePriority.HIGH;
        }
        
        return result;
    }
    
    
    /**
     * Determines the {@link RequestPriority} that should be used based on the type and 
     * priority of this given {@link LockAcquirer}.
     * 
     * The relative priority will be different, depending on what type of acquirer this is.
     * {@link WorkflowCase}s and {@link BuildLifeJobTrace}s and {@link OperationsJobTrace}s 
     * have custom ordering, whereas others will have only {@link BasePriority}.
     * 
     * @return The RequestPriority for this LockAcquirer.
     */
    public RequestPriority getRequestPriority(LockAcquirer lockAcquirer) {
        // Repeats the mapping of getBasePriority; keep the two in step so both give the same base
        // for the same acquire priority.
        int acquirePriority = lockAcquirer.getAcquirePriority();
        BasePriority basePriority;
        
        if (acquirePriority == 0) {
            basePriority = BasePriority.NORMAL;
        }
        else if (acquirePriority < 0) {
            basePriority = BasePriority.LOW;
        }
        else { // > 0
            basePriority = BasePriority.HIGH;
        }
        
        // Fallback for any other acquirer, and for job traces without a workflow case or start
        // date: the time this method runs.
        long relativePriority = System.currentTimeMillis();
        if (lockAcquirer instanceof WorkflowCase) {
            // Workflow cases order by start date, early is better
            relativePriority = ((WorkflowCase) lockAcquirer).getStartDate().getTime();
        }
        else if (lockAcquirer instanceof BuildLifeJobTrace) {
            // Buildlifes try to take the priority from their workflow
            WorkflowCase workflowCase = ((BuildLifeJobTrace) lockAcquirer).getWorkflowCase();
            // Without a workflow case or its start date, the current-time fallback is kept.
            if (workflowCase != null) {
                Date startDate = workflowCase.getStartDate();
                if (startDate != null) {
                    relativePriority = startDate.getTime();
                }
            }
        }
        else if (lockAcquirer instanceof OperationsJobTrace) {
            // Operations jobs try to take the priority from their workflow
            WorkflowCase workflowCase = ((OperationsJobTrace) lockAcquirer).getWorkflowCase();
            if (workflowCase != null) {
                Date startDate = workflowCase.getStartDate();
                if (startDate != null) {
                    relativePriority = startDate.getTime();
                }
            }
        }
        
        // relativePriority is always a millisecond timestamp, either a start date or the time of
        // this call.
        return RequestPriority.create(basePriority, relativePriority);
    }
}
