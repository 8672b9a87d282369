/*
 * Starts the workflow of one build request and, when asked, blocks until that workflow ends,
 * failing if it did not succeed. A nested listener, filtered to end events for the same request,
 * records success and notifies. execute registers the listener, starts the run and waits while
 * holding the listener's monitor, and abort wakes that wait early. The listener is registered and
 * removed only in waiting mode.
 */
package com.torrotix.anthill3.command.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.domain.workflow.WorkflowEvent;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.services.event.criteria.FieldEqualsCriteria;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.io.Serializable;
import java.util.EventObject;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class will run a workflow.
 */
public class RunWorkflowCommand extends Command {
    private static final Logger log = Logger.getLogger(RunWorkflowCommand.class.getName());
    
    private static final long serialVersionUID = -2418292085985385758L;

    /**
     * A listener that waits for a given workflow to finish.
     */
    private static class WorkflowEndEventListener implements EventListener, Serializable {
        private static final long serialVersionUID = -8496409267614315385L;

        private final BuildRequest request;
        /**
         * Stays false until an end event reports a successful status, so a wake caused by abort or
         * by a failing handler reads as failure.
         */
        private boolean success = false;
        
        WorkflowEndEventListener(BuildRequest request) {
            this.request = request;
        }
        
        public boolean isSuccess() {
            return success;
        }
        
        public synchronized void handleEvent(EventObject event) {
            // Rejects any event that is not a WorkflowEvent before a unit of work is opened.
            if(!(event instanceof WorkflowEvent)) {
                throw new IllegalArgumentException("The parameter event must be an instance of a WorkflowEvent!");
            }
                    
            UnitOfWork uow = null;
            
            try {
                uow = UnitOfWork.create(UserFactory.getSystemUser());
                
                final WorkflowCase wcase = ((WorkflowEvent) event).getCase();
                
                // A null status counts as failure.
                success = (wcase.getStatus() != null) && wcase.getStatus().isSuccess();
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                // Wakes the waiter even when the handler throws; success is then still false.
                notify();
                if (uow != null) {
                    uow.close();
                }
            }
        }

        public Class getEventClass() {
            return WorkflowEndEvent.class;
        }
        
        /**
         * Limits delivery to events whose request field equals this listener's request.
         */
        public Criteria[] getCriteria() {
            return new Criteria[] {
                new FieldEqualsCriteria("request", request)
            };
        }
    }
    
    /** The workflow to run. */
    private final BuildRequest request;
    private final boolean waitForCompletion;
    private final WorkflowEndEventListener listener;
    
    /**
     * Create an instance of the RunWorkflowCommand class.
     * 
     * @param secureValues the list of all secure values
     * @param request the build request of the workflow to run
     */
    public RunWorkflowCommand(Set<String> secureValues, BuildRequest request) {
    	// Defaults to not waiting, so execute returns as soon as the workflow has been started.
    	this(secureValues, request, false);
    }

    public RunWorkflowCommand(Set<String> secureValues, BuildRequest request, boolean waitForCompletion) {
        super(secureValues);
        
        this.request = request;
        this.waitForCompletion = waitForCompletion;
        this.listener = new WorkflowEndEventListener(this.request);
    }
    
    /**
     * Wakes a waiting execute without touching the success flag, so a waiting run then ends with
     * the not-successful CommandException.
     */
    @Override
    public synchronized void abort() {
        synchronized (listener) {
            listener.notifyAll();
        }
    }
    
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        try {
            if(waitForCompletion) {
                // Registered before the run starts so that an end event cannot be missed.
                EventService.getInstance().registerEventListener(listener);
            }
            
            // Holding the listener's monitor across runWorkflow and wait keeps the synchronized
            // handleEvent from notifying before the wait begins. The handler blocks until wait
            // releases the monitor.
            synchronized (listener) {
                BuildService.getInstance().runWorkflow(this.request);
            
                if(waitForCompletion) {
                    // A single wait with no loop; it returns on the handler's notify or on abort's
                    // notifyAll.
                    listener.wait();
                }
            }

            if (waitForCompletion && !listener.isSuccess()) {
                log.error("Workflow did not complete successfully");
                throw new CommandException("Workflow did not complete successfully");
            }
        }
        catch (CommandException ce) {
            // Passed through unchanged so that the catch below does not wrap it again.
            throw ce;
        }
        catch (Exception e) {
            log.error(e.getMessage());
            throw new CommandException(e.getMessage(), e);
        }
        finally {
            // Removed only when it was registered above.
            if(waitForCompletion) {
                EventService.getInstance().removeEventListener(listener);
            }
        }
        
        return null;
    }
}
