/*
 * Collects end events of several workflow runs and wakes a thread waiting on this listener once
 * every watched request has ended, recording failed workflows along the way.
 * RunMultipleWorkflowsCommand registers it, starts the runs while holding its monitor, and then
 * waits on it. Because handleEvent is synchronized on the same monitor, it can only run, and so
 * notify, once that wait has released the monitor.
 */
package com.torrotix.anthill3.command.workflow;

import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.event.criteria.FieldMemberOfCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

class MultipleWorkflowEndEventListener implements EventListener, Serializable {
   
    
    private final List requests;
    protected List failedWorkflows = new ArrayList();
   
    public MultipleWorkflowEndEventListener(List requests) {
      // Copies the list, so removing ended requests leaves the caller's list unchanged; the
      // command still reads that list afterwards.
      this.requests = new ArrayList(requests);
    }

    public Criteria[] getCriteria() {
        return new Criteria[] { new FieldMemberOfCriteria("request", requests) };
    }
    
    public Class getEventClass() {
        return WorkflowEndEvent.class;
    }
    
    public boolean hasFailure(){
        return failedWorkflows != null && failedWorkflows.size() > 0;
    }
    
    public List getFailedWorkflows(){
        return failedWorkflows;
    }
    
    public synchronized void handleEvent(EventObject event) {
        if (event instanceof WorkflowEndEvent) {
            UnitOfWork uow = null;

            try {
                uow = createUnitOfWork();

                final WorkflowCase wcase = ((WorkflowEndEvent) event).getCase();

                if (wcase != null) {
                    // A case with no status is not counted as failed.
                    if((wcase.getStatus() != null) && (!wcase.getStatus().isSuccess())){
                        failedWorkflows.add(wcase.getWorkflow());
                    }
                    if(requests.contains(wcase.getRequest())){
                        // remove drops one occurrence, so a request listed twice needs two end
                        // events before the list empties.
                        requests.remove(wcase.getRequest());
                    }
                    
                    // wake the waiting command once every request has ended
                    if(requests.size() == 0){
                        notify();
                    }
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                if (uow != null) {
                    uow.close();
                }
            }
        }
    }

    /**
     * Opens a unit of work as the system user; handleEvent closes it in its finally block.
     */
    protected UnitOfWork createUnitOfWork() throws Exception {
        return UnitOfWork.create(UserFactory.getSystemUser());
    }
}
