package com.torrotix.anthill3.command.workflow;

import com.torrotix.anthill3.domain.buildrequest.BuildRequest;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.services.build.BuildService;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class will do as its name states, it will run multiple selected workflows in the
 * order maintained in the list.
 */
public class RunMultipleWorkflowsCommand extends Command {
    private static final long serialVersionUID = 5133342275150878262L;

    private static final Logger log = Logger.getLogger(RunMultipleWorkflowsCommand.class.getName());

    /** The workflow requests to run. */
    final List<BuildRequest> requests;
    /**
     * The listener keeps its own copy of requests, so this.requests stays complete for the success
     * messages.
     */
    final MultipleWorkflowEndEventListener listener;
    
    /**
     * Create an instance of the RunMultipleWorkflowsCommand class.
     * 
     * @param secureValues the list of all secure values
     * @param requests the build requests of the workflows to run
     */
    public RunMultipleWorkflowsCommand(Set<String> secureValues, List<BuildRequest> requests) {
        super(secureValues);
        
        this.requests = requests;
        this.listener = new MultipleWorkflowEndEventListener(this.requests);
    }
    
    @Override
    public synchronized void abort() {
        // Wakes execute() without any end event, and it then goes on to check failures.
        synchronized (listener) {
            listener.notifyAll();
        }
    }
    
    /**
     * @see com.torrotix.command.Command#execute()
     */
    @Override
    public Object execute() throws CommandException {
        for(int i = 0; i < requests.size(); i++){
            BuildRequest request = requests.get(i);
            getStandardOut().println("Runnning Workflow " + request.getProject().getName() + "-" + request.getWorkflow().getName());
            
        }
        try {
            // Registered before any workflow is started, so an end event cannot be missed.
            EventService.getInstance().registerEventListener(listener);
            
            // The workflows are started while the listener's lock is held. handleEvent is
            // synchronized on the same object, so an early end event waits until wait() releases
            // the lock.
            synchronized (listener) {
                for(int i = 0; i < requests.size(); i++){
                    BuildRequest request = requests.get(i);
                    BuildService.getInstance().runWorkflow(request);
                }
                // A single wait with no loop; it returns on the final notify or on abort. With an
                // empty request list no end event would arrive, so there is nothing to wait for.
                if (!requests.isEmpty()) {
                    listener.wait();
                }
            }

            if (listener.hasFailure()) {
                final StringBuilder message = new StringBuilder("Workflows ");
                // For example, the message reads "Workflows P-build, P-deploy did not complete
                // successfully".
                for(int i =0; i < listener.getFailedWorkflows().size(); i++){
                    Workflow workflow = (Workflow)listener.getFailedWorkflows().get(i);
                    message.append(workflow.getProject().getName() + "-" + workflow.getName());
                    if(i != listener.getFailedWorkflows().size()-1){
                        message.append(", ");
                    }
                }
                message.append(" did not complete successfully");
                log.error(message);
                throw new CommandException(message.toString());
            }
            for(int i = 0; i < requests.size(); i++){
                BuildRequest request = requests.get(i);
                getStandardOut().println("Ran Workflow " + request.getProject().getName() + "-" + request.getWorkflow().getName() + " Successfully!");
                
            }
        }
        catch (CommandException ce) {
            // Rethrown as is, so the generic handler below does not wrap it a second time.
            throw ce;
        }
        catch (Exception e) {
            log.error(e.getMessage());
            throw new CommandException(e.getMessage(), e);
        }
        finally {
            // Unregistered on every path, including failure and abort.
            EventService.getInstance().removeEventListener(listener);
        }
    

        
        return null;
    }
}
