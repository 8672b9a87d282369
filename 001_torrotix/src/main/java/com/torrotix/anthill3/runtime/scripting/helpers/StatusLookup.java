package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.lifecycle.LifeCycleModel;
import com.torrotix.anthill3.domain.lifecycle.LifeCycleModelFactory;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.status.Status;
import com.torrotix.anthill3.domain.status.StatusFactory;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.ScriptException;

import org.apache.commons.lang3.StringUtils;

/**
 * A script helper that provides accessor methods for Status-related
 * functionality.
 */
public final class StatusLookup {

    /**
     * Gets a status by name (relative to the current project's status group).
     *
     * @param name the name of the status to get.
     *
     * @return the status if found; otherwise <code>null</code> is returned.
     */
    public static Status getStatusByName(String name) {
        // Returns null when there is no current project. Persistence errors are rethrown
        // unchecked, so script callers need not declare them.
        Status result = null;
        try {
            Project project = ProjectLookup.getCurrent();
            if (project != null) {
                result = StatusFactory.getInstance().restore(project.getStatusGroup(), name);
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        return result;
    }
    /**
     * The project must not be null. There is no fallback to the current project here.
     */
    public static Status getStatusForProjectByName(Project project, String name) {
        Status result = null;
        try {
            result = StatusFactory.getInstance().restore(project.getStatusGroup(), name);
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        return result;
    }

    /**
     * Uses a script to return a Status object.  The script can either return a Status
     * object or the name of one.  The script should be in an expression format (NOT script format)
     * to get the text of the Status from.
     *
     * @param script the script.
     * @param language the script language; the default evaluator is used if empty.
     *
     * @return the resulting Status object (or <code>null</code> if one could not be resolved from
     *         the given script) from the overall scope.
     *
     * @throws PersistenceException if something goes wrong.
     */
    public static Status getStatusFromScript(String script, String language) throws PersistenceException {
        // Requires a current project.
        return getStatusFromScript(ProjectLookup.getCurrent().getLifeCycleModel(), script, language);
    }

    /**
     * Uses a script to return a Status object.  The script can either return a Status
     * object or the name of one.  The script should be in an expression format (NOT script format)
     * to get the text of the Status from.
     *
     * @param lcm the LifeCycleModel from which the Status is expected to be a member.
     * @param script the script.
     * @param language the script language; the default evaluator is used if empty.
     *
     * @return the resulting Status object (or <code>null</code> if one could not be resolved from
     *         the given script) from the overall scope.
     * @throws PersistenceException if something goes wrong.
     */
    public static Status getStatusFromScript(LifeCycleModel lcm, String script, String language)
            throws PersistenceException {
        Status status = null;

        Object scriptResult;
        // A non-empty language picks that evaluator. Otherwise the default evaluator runs with no
        // extra variable names or values.
        if (StringUtils.isNotEmpty(language)) {
            scriptResult = ScriptEvaluator.evaluate(script, language);
        }
        else {
            scriptResult = ScriptEvaluator.evaluate(script, new String[0], new Object[0]);
        }

        // A returned Status must belong to the given model. The model restored from the status's
        // group is compared with equals, and a mismatch throws.
        if (scriptResult instanceof Status) {
            status = (Status) scriptResult;

            if (status != null) {
                LifeCycleModel statusLifeCycleModel =
                        LifeCycleModelFactory.getInstance().restoreForStatusGroup(status.getStatusGroup());
                if (!lcm.equals(statusLifeCycleModel)) {
                    throw new ScriptException(
                            "Returned Status "
                            + status.getName()
                            + " from script was a member of Life-Cycle Model "
                            + (statusLifeCycleModel == null ? null : statusLifeCycleModel
                                    .getName())
                            + " which is not the current project Life-Cycle Model of "
                            + lcm.getName());
                }
            }
        }
        else if (scriptResult instanceof String) {
            // A name is looked up only in this model's status group. Unlike getStatusByName, an
            // unknown name throws instead of returning null.
            status = lcm.getStatusGroup().getStatus((String) scriptResult);

            if (status == null) {
                throw new ScriptException("Did not find a Status with name \"" + scriptResult
                        + "\" in the current LifeCycleModel \"" + lcm.getName() + "\".");
            }
        }
        else if (scriptResult != null) {
            // A null script result falls through and returns null. Any other type is rejected.
            throw new ScriptException(
                    "Status script should return a Status object or the name of one (returned object of type "
                    + scriptResult.getClass().getName() + ")");
        }

        return status;
    }

    private StatusLookup() {
        // No external instantiation for this class.
    }
}
