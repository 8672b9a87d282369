/*
 * Creates and stores a yes/no task that names a workflow to execute and an environment for it,
 * then commits the current unit of work. The role, the workflow and the environment are each
 * resolved the same way: a fixed config value is used if present, otherwise a script result, which
 * may be an object or a name. The workflow must belong to the current project. The environment
 * name is matched only among the chosen workflow's own server groups. After that the task receives
 * the job trace, the resolved question text and the step properties. Any failure is rethrown as a
 * CommandException without being logged.
 */
package com.torrotix.anthill3.step.task.yesno;

import com.torrotix.anthill3.domain.jobtrace.WorkflowDefinitionJobTrace;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.security.Role;
import com.torrotix.anthill3.domain.security.RoleFactory;
import com.torrotix.anthill3.domain.servergroup.ServerGroup;
import com.torrotix.anthill3.domain.task.yesnotask.YesNoTask;
import com.torrotix.anthill3.domain.task.yesnotask.YesNoTaskFactory;
import com.torrotix.anthill3.domain.task.yesnotask.YesNoTaskStepConfig;
import com.torrotix.anthill3.domain.workflow.Workflow;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ParameterResolver;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateYesNoTaskStep extends Step {

    private static final Logger log = Logger.getLogger(CreateYesNoTaskStep.class.getName());
    
    /**
     * Set by the constructor; every value perform resolves starts from this config.
     */
    YesNoTaskStepConfig stepConfig = null;
    
    public CreateYesNoTaskStep(YesNoTaskStepConfig stepConfig) {
        this.stepConfig = stepConfig;
    }
    
    public void perform() throws CommandException {
        log.debug("perform() -- YesNoStep");
        
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            
            YesNoTaskFactory factory = YesNoTaskFactory.getInstance();
            
            Role role = stepConfig.getRole();
            // A configured role wins and the role script runs only when none is set; with neither
            // one, the step throws.
            if (role == null && stepConfig.getRoleScript() != null) {
                Object result = ScriptEvaluator.evaluate(
                            stepConfig.getRoleScript(),
                            "beanshell", new HashMap());
                if (result instanceof Role) {
                    role = (Role) result;
                }
                else if (result instanceof String) {
                    // A String result is treated as a role name, and an unknown name fails the
                    // step.
                    role = RoleFactory.getInstance().restoreForName((String) result);
                    if (role == null) {
                        throw new IllegalStateException(
                                    "Did not find a Role with name \"" + result + "\"");
                    }
                }
                else {
                    // A null result or one of any other type fails the step, and the message
                    // reports the class name, or "null".
                    throw new IllegalStateException(
                            "Role Script should return a Role object or the name of one (returned object of type "
                            + (result == null ? null : result.getClass().getName()) + ")"
                        );
                }
            }
            else if (role == null) {
                throw new IllegalStateException("Unable to determine role!");
            }
            
            
            // Task
            YesNoTask task = factory.create(role.getId(), stepConfig.getQuestionTemplate());
            // Workflow
            Project project = ProjectLookup.getCurrent();
            // Exactly one of a fixed workflow and a workflow script must be configured; having
            // neither and having both each throw before any lookup.
            Workflow workflow = stepConfig.getWorkflow();
            String script = stepConfig.getWorkflowScript();
            if (workflow == null && script == null) {
                throw new IllegalStateException("No Workflow or Workflow selection script specified.");
            }
            if (workflow != null && script != null) {
                throw new IllegalStateException("Both Workflow and Workflow selection script were specified");
            }
            // The script runs only when no fixed workflow exists; a Workflow result is used
            // directly, while a String is looked up by name in the current project.
            if (workflow == null) {
                Object result = ScriptEvaluator.evaluate(
                            script,
                            "beanshell", new HashMap());
                if (result instanceof Workflow) {
                    workflow = (Workflow) result;
                }
                else if (result instanceof String) {
                    workflow = project.getWorkflow((String) result);
                    if (workflow == null) {
                        throw new IllegalStateException(
                                    "Did not find a Workflow with name \"" + result
                                    + "\" in the current Project \"" + project.getName() + "\"."
                                );
                    }
                }
                else {
                    throw new IllegalStateException(
                            "Workflow Script should return a Workflow object or the name of one (returned object of type "
                            + (result == null ? null : result.getClass().getName()) + ")"
                        );
                }
            }
            // This check applies to every source of the workflow, so a fixed workflow or a
            // Workflow object returned by a script must also be on the current project.
            if (!project.equals(workflow.getProject())) {
                throw new IllegalStateException(
                        "Returned workflow '" + workflow.getName()
                        + "' is on project '" + workflow.getProject().getName()
                        + "' which is not the current project '" + project.getName() + "'"
                    );
            }
            // Workflow's environment
            String envScript = stepConfig.getServerGroupScript();
            ServerGroup env = stepConfig.getServerGroup();
            // The environment script runs only when no fixed server group is configured, and it is
            // evaluated through the overload that takes empty name and value arrays rather than
            // the beanshell map.
            if (env == null && envScript != null) {
                Object result = ScriptEvaluator.evaluate(envScript, new String[0], new Object[0]);
                if (result instanceof ServerGroup) {
                    env = (ServerGroup) result;
                }
                else if (result instanceof String) {
                    String envName = (String) result;
                    // The name is compared with exact, case-sensitive equals against the chosen
                    // workflow's server groups, and the first match wins; for example, "QA"
                    // against groups [Dev, QA] picks the second, while "qa" matches nothing and
                    // throws.
                    ServerGroup[] envs = workflow.getServerGroupArray();
                    for (int e = 0; e < envs.length; e++) {
                        if (envs[e].getName().equals(envName)) {
                            env = envs[e];
                            break;
                        }
                    }
                    if (env == null) {
                        throw new IllegalStateException(
                                    "Did not find a Environment with name \"" + result
                                    + "\" for the selected Workflow \"" + workflow.getName() + "\"."
                                );
                    }
                }
                else {
                    throw new IllegalStateException(
                            "Environment Script should return a ServerGroup object or"
                            + " the name of one (returned object of type "
                            + (result == null ? null : result.getClass().getName()) + ")"
                        );
                }
            }
            
            task.setWorkflowToExecute(workflow);
            task.setJobTrace((WorkflowDefinitionJobTrace) getExecutor().getJobTrace());
            // When neither a fixed server group nor a script is configured, env is still null here
            // and is passed on as null.
            task.setEnvironment(env);
            // The question text starts as the template given to create and is parameter-resolved
            // only at this point.
            task.setQuestionText(ParameterResolver.resolve(task.getQuestionText()));
            
            String[] propNames = stepConfig.getPropertyNames();
            for (int i = 0; i < propNames.length; i++) {
                task.setProperty(propNames[i], stepConfig.getProperty(propNames[i]));
            }
            
            // The task becomes persistent only through the commit on the current unit of work that
            // follows the store.
            task.store();
            uow.commit();
            
            log.debug("created YesNoTask: " + task);
        }
        catch (Throwable t) {
            // Every Throwable, unchecked ones included, is wrapped, so callers see only
            // CommandException.
            throw new CommandException(t.getMessage(), t);
        }
    }
}
