/*
 * Creates and stores a workflow-choice task for the running job, then commits the current unit of
 * work. First it settles a role, which comes from the step config or else from a beanshell role
 * script that must return a Role or a role name. Next it builds the task from the question
 * template and adds workflow choices with optional environments. The choices come from the
 * configured array or, only when that array is empty, from a script of "workflow=environment"
 * lines. It then copies the step properties onto the task. Any failure is logged and rethrown as a
 * CommandException.
 */
package com.torrotix.anthill3.step.task.choice;

import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.servergroup.ServerGroupFactory;
import com.torrotix.anthill3.domain.task.choice.WorkflowChoiceTask;
import com.torrotix.anthill3.domain.task.choice.WorkflowChoiceTaskFactory;
import com.torrotix.anthill3.domain.task.choice.WorkflowChoiceTaskStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.domain.workflow.WorkflowFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateWorkflowChoiceTaskStep extends Step {

    private static final Logger log = Logger.getLogger(CreateWorkflowChoiceTaskStep.class.getName());
    
    /**
     * Set once by the constructor and read on every call to perform; all role, question, workflow
     * and property data for the task comes from here.
     */
    WorkflowChoiceTaskStepConfig stepConfig = null;
    
    public CreateWorkflowChoiceTaskStep(WorkflowChoiceTaskStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public void perform() throws CommandException {
        log.debug("perform() -- WorkflowChoiceTaskStep");
        
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            WorkflowChoiceTaskFactory factory = WorkflowChoiceTaskFactory.getInstance();
            WorkflowFactory workflowFactory = WorkflowFactory.getInstance();
            
            
            Role role = stepConfig.getRole();
            // A configured role takes priority and the role script is consulted only when none is
            // set; with neither one, the step throws.
            if (role == null && stepConfig.getRoleScript() != null) {
                Object result = ScriptEvaluator.evaluate(
                            stepConfig.getRoleScript(),
                            "beanshell", new HashMap());
                if (result instanceof Role) {
                    role = (Role) result;
                }
                else if (result instanceof String) {
                    // A String result is treated as a role name, and a name with no matching role
                    // fails the step instead of continuing without a role.
                    role = RoleFactory.getInstance().restoreForName((String) result);
                    if (role == null) {
                        throw new IllegalStateException(
                                    "Did not find a Role with name \"" + result + "\"");
                    }
                }
                else {
                    // Any other result, null included, fails the step; the message reports the
                    // returned class name, or "null".
                    throw new IllegalStateException(
                            "Role Script should return a Role object or the name of one (returned object of type "
                            + (result == null ? null : result.getClass().getName()) + ")"
                        );
                }
            }
            else if (role == null) {
                throw new IllegalStateException("Unable to determine role!");
            }
            
            
            // The role is non-null here, because every path above that leaves it null throws.
            WorkflowChoiceTask task = factory.create(role.getId(), stepConfig.getQuestionTemplate());
            // The cast requires the executor's job trace to be a WorkflowDefinitionJobTrace; any
            // other kind raises ClassCastException, which the catch block wraps.
            task.setJobTrace((WorkflowDefinitionJobTrace) getExecutor().getJobTrace());
            //Add the workflow and its environment
            task.setQuestionText(ParameterResolver.resolve(task.getQuestionText()));
            
            Workflow wfls[] = stepConfig.getWorkflowChoices();
            for(Workflow wf:wfls) {
            	task.setWorkflowChoice(wf);
                ServerGroup env = stepConfig.getEnvironmentForWorkflow(wf);
                if (env != null) {
                    task.setEnvironmentForWorkflowChoice(wf, env);
                }
            }
            
			// Using script for workflow choices
            if (wfls.length == 0 && stepConfig.getWorkflow2EnvironmentScript() != null) {
            	// The whole script is parameter-resolved before parsing, so property references
            	// inside it expand first.
            	String script2Parse = ParameterResolver.resolve(
                		stepConfig.getWorkflow2EnvironmentScript()
                );
            	// Splitting on CRLF, LF or CR yields one entry per line whatever line endings the
            	// script uses; blank lines are skipped.
            	for(String line: script2Parse.split("\r\n|\n|\r")) {
            		if (line != null && line.trim().length() > 0) {
	            		// For example, "Deploy = QA" gives "Deploy " and " QA", trimmed to
	            		// workflow Deploy and environment QA; "Deploy" or "Deploy=" gives a single
	            		// token, so no environment is set, and tokens after the second are
	            		// ignored.
	            		String[] tokens = line.trim().split("=");
	            		
	            		if (tokens != null && tokens.length > 0) {
	            			// Workflow names are looked up within the project of the executor's
	            			// job trace.
	            			Workflow wf = workflowFactory.restoreForProjectAndWorkflowName(
		            				getExecutor().getJobTrace().getProject(),
		            				tokens[0].trim()
		            		);
	            			
		            		if (wf != null) {
			            		task.setWorkflowChoice(wf);
			            		if (tokens.length > 1) {
			            			ServerGroup env = ServerGroupFactory.getInstance().restoreForName(
			            					tokens[1].trim()
			            			);
			            			if (env != null) {
			            				task.setEnvironmentForWorkflowChoice(wf, env);
			            			}
			            			else {
			            				// An unknown environment only logs a warning, and the
			            				// workflow stays a choice without an environment.
			            				log.warn("Could not find environment" + tokens[1]);
			            			}
			            		}
		            		}
		            		else {
		            			// An unknown workflow name is skipped with a warning rather than
		            			// failing the step.
		            			log.warn("Could not find workflow " + tokens[0] + " in project " + stepConfig.getProject().getName());
		            		}
	            		}
            		}
            	}
            }
            
            String[] propNames = stepConfig.getPropertyNames();
            for (int i = 0; i < propNames.length; i++) {
                task.setProperty(propNames[i], stepConfig.getProperty(propNames[i]));
            }
            
            // Storing alone does not finish the job; the commit on the current unit of work makes
            // the new task persistent.
            task.store();
            uow.commit();
            
            log.debug("created WorkflowChoiceTask: " + task);
        }
        catch (Throwable t) {
            // Logging before wrapping keeps the stack trace in the log even if the caller discards
            // the CommandException.
            log.error(t.getMessage(), t);
            throw new CommandException(t.getMessage(), t);
        }
    }
}
