package com.torrotix.anthill3.step.vcs.plugin;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.plugin.SourceControlPlugin;
import com.torrotix.anthill3.domain.plugin.StepType;
import com.torrotix.anthill3.domain.plugin.StepTypeStepConfig;
import com.torrotix.anthill3.domain.project.Project;
import com.torrotix.anthill3.domain.property.PropertyValueGroup;
import com.torrotix.anthill3.domain.source.plugin.PluginGetChangelogStepConfig;
import com.torrotix.anthill3.runtime.scripting.helpers.BuildLifeLookup;
import com.torrotix.anthill3.runtime.scripting.helpers.ProjectLookup;
import com.torrotix.anthill3.runtime.scripting.properties.WorkspaceDate;
import com.torrotix.command.CommandException;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Runs each source plugin's changelog step between a start date and an end date, both computed
 * lazily.
 */
public class SourcePluginGetChangelogStep
extends AbstractSourcePluginMetaStep<PluginGetChangelogStepConfig> {
    private static final Logger log = Logger.getLogger(SourcePluginGetChangelogStep.class);

    /**
     * This flag, not a null check, marks the dates as computed, because a null start date is a
     * valid result.
     */
    boolean initStartAndEndDates = false;
    private Date startDate = null;
    private Date endDate = null;
    private BuildLife startBuildLife = null;


    public SourcePluginGetChangelogStep(PluginGetChangelogStepConfig inputSC) {
        super(inputSC);
    }

    @Override
    public void perform()
    throws CommandException {
        // A null start date means no earlier build life is eligible as a starting point. The whole
        // step is then skipped and no child steps run.
        if (isGettingFullChangeLog()) {
            Project project = ProjectLookup.getCurrent();
            log.info("First build life of project " + project.getName()
                    + ". Get change log step skipped.");
        }
        else {
            super.perform();
        }
    }

    @Override
    protected StepTypeStepConfig createChildStepConfig(PropertyValueGroup nextSource)
    throws CommandException {
        SourceControlPlugin plugin = (SourceControlPlugin) nextSource.getPlugin();
        StepType changeLogStepType = plugin.getChangelogStepType();

        // Create the child step for the current source
        StepTypeStepConfig nextConfig = new StepTypeStepConfig(changeLogStepType);
        
        // Set the start date for each child step
        Date start = getStartDate();
        if (start != null) {
            // Dates are passed to children as epoch milliseconds.
            nextConfig.setStepPropertyValue("startDate", start.getTime());
        }
        
        // Set the end date for each child step
        Date end = getEndDate();
        if (end != null) {
            nextConfig.setStepPropertyValue("endDate", end.getTime());
        }
        
        // Set the start build Life for each child step
        BuildLife startBl = getStartBuildLife();
        if (startBl != null) {
            // The start build life is passed by id, as a long.
            nextConfig.setStepPropertyValue("startBuildlifeId", startBl.getId().longValue());
        }
        return nextConfig;
    }

    /**
     * Private helper method for calculating the start and end dates.
     * These are initialized when they are first accessed. (i.e. lazy)
     * This is to prevent calculating them when the step throws an exception before it is executed
     */
    private void calculateDates() {
        if (!initStartAndEndDates) {
            // The flag is set before computing. If a calculation throws, later calls do not retry
            // it.
            initStartAndEndDates = true;
            
            PluginGetChangelogStepConfig stepConfig = this.getStepConfig();
            startDate = stepConfig.calculateChangeLogStartDate();
            endDate = WorkspaceDate.getDate();
            if (endDate == null) {
                // When no workspace date is in scope, the end date falls back to the current build
                // life's actual workspace date.
                endDate = BuildLifeLookup.getCurrent().getActualWorkspaceDate();
            }
        }
    }

    /**
     * Private helper method for initializing the start BuildLife.
     * This is initialized when it is first accessed. (i.e. lazy)
     * This is to prevent calculating it when the step throws an exception before it is executed
     */
    private void calculateStartBuildLife() {
        // Null doubles as the "not computed" marker, so a null result is recomputed on every call.
        if (startBuildLife == null) {
            startBuildLife = getStepConfig().calculateStartBuildLife();
        }
    }

    /**
     * @return Whether the step will query the full change log for the buildlife.
     * If true, there is no previous successful buildlife eligible to be used
     * as the starting point for the change log
     */
    protected boolean isGettingFullChangeLog() {
        return getStartDate() == null;
    }

    /**
     * @return The start date to be used in the change log query
     */
    protected Date getStartDate() {
        calculateDates();
        return startDate;
    }

    /**
     * @return The end date to be used in the change log query
     */
    protected Date getEndDate() {
        calculateDates();
        return endDate;
    }

    /**
     * @return The buildlife to be used as the start point in the change log query
     */
    protected BuildLife getStartBuildLife() {
        calculateStartBuildLife();
        return startBuildLife;
    }
}
