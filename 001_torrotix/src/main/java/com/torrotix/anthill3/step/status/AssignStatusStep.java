package com.torrotix.anthill3.step.status;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.status.AssignStatusStepConfig;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.StatusLookup;
import com.torrotix.anthill3.step.Step;
import com.torrotix.command.CommandException;
import com.torrotix.commons.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * This class handles assigning a status to the current build life, either the configured status
 * or one chosen by a status selection script.
 * @see Status
 * @see BuildLife
 * @see JobTrace
 */
public class AssignStatusStep
    extends Step {
    private static final long serialVersionUID = 7849675620843928135L;

    private static final Logger log = Logger.getLogger(AssignStatusStep.class);
    
    private AssignStatusStepConfig config = null;
    private BuildLife buildLife = null;

    public AssignStatusStep(AssignStatusStepConfig config) {
        this.config = config;
    }

    public AssignStatusStep(AssignStatusStepConfig config, BuildLife buildLife) {
        this.config = config;
        this.buildLife = buildLife;
    }

    public void perform() 
        throws CommandException {
        // The job trace is recorded with the status so the assignment can be traced to the job
        // that made it.
        JobTrace jobTrace = getStepTrace().getJobTrace();

        try {
            UnitOfWork uow = UnitOfWork.getCurrent();

            Status status = config.getStatus();
            String scriptLanguage = config.getStatusScriptLanguage();
            String script = config.getStatusSelectionScript();
            // A status must come either from the configuration or from a script, and a script
            // counts only when both its text and its language are non-empty.
            if (status == null && (StringUtil.isEmpty(script) || StringUtil.isEmpty(scriptLanguage))) {
                throw new IllegalStateException("No Status or Status selection script specified.");
            }
            
            // A configured status and a script are mutually exclusive, but a leftover script
            // language alone does not trip this check.
            if (status != null && !StringUtil.isEmpty(script)) {
                throw new IllegalStateException("Both Status and Status selection script were specified");
            }
            
            // Only a configured status is checked against the project's life-cycle model below; a
            // status returned by the script was already checked by StatusLookup, and a script that
            // returns none fails the step.
            if (status == null) {
                status = StatusLookup.getStatusFromScript(script, scriptLanguage);
                if (status == null) {
                    throw new CommandException("Status selection script returned no Status");
                }
            }
            else {
                // The status belongs to the life-cycle model that owns its status group, and it
                // must be the current project's model. The message shows null when no model owns
                // that group.
                LifeCycleModel lcm = ProjectLookup.getCurrent().getLifeCycleModel();
                LifeCycleModel thatlcm =
                        LifeCycleModelFactory.getInstance().restoreForStatusGroup(status.getStatusGroup());
                if (!lcm.equals(thatlcm)) {
                    throw new CommandException("Returned Status " + status.getName()
                            + " was a member of Life-Cycle Model "
                            + ((thatlcm == null) ? null : thatlcm.getName())
                            + " which is not the current project Life-Cycle Model of " + lcm.getName());
                }
            }

            if (buildLife == null) {
                // Assign this buildLife our lookup value, but don't save it
                buildLife = BuildLifeLookup.getCurrent();
            }
            
            // Lock the buildLife and add the status reloading to avoid stale changes
            buildLife = uow.lockAndReload(buildLife);
            // The status is added to the freshly locked copy, and the commit makes it part of the
            // same unit of work.
            buildLife.addStatus(status, jobTrace);
            uow.commit();
            log.info("Successfully assigned status " + status.getName() + " to buildlife");
        }
        catch (CommandException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new CommandException(t.getMessage(), t);
        }
    }
}
