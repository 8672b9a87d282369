/*
 * Builds the changelog step sequence for revision checks that also check out the source: an
 * optional cleanup step comes first, then a workspace-population step, then whatever steps the
 * parent delegate appends. Concrete subclasses inherit this order simply by extending the class.
 */
package com.torrotix.anthill3.runtime.jobdelegates.revisioncheck;

import com.torrotix.anthill3.domain.persistent.MarshallingException;
import com.torrotix.anthill3.domain.project.QuietPeriodConfigChangeLog;
import com.torrotix.anthill3.domain.source.CleanupStepConfig;
import com.torrotix.anthill3.domain.source.PopulateWorkspaceStepConfig;
import com.torrotix.anthill3.domain.source.SourceConfig;
import com.torrotix.anthill3.domain.step.StepConfig;
import com.torrotix.anthill3.domain.step.StepConfigException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base implementation of revision check that will populate the workspace.
 */
public abstract class WithPopulateWorkspaceTriggerJobDelegate 
    extends ChangelogRevisionCheckJobDelegate {
    
    private static final Logger log =
        Logger.getLogger(WithPopulateWorkspaceTriggerJobDelegate.class);
    
    /**
     * Create populate workspace steps that work for most vcs types.
     */
    @Override
    protected void includeChangelogSteps(List<StepConfig> stepList,
                                         SourceConfig<?> sourceConfig,
                                         Long startTime) 
    throws StepConfigException, MarshallingException {
        // The project's quiet period config must be the changelog kind; any other type makes this
        // cast throw a ClassCastException.
        QuietPeriodConfigChangeLog quietPeriodConfig = 
            (QuietPeriodConfigChangeLog) getProfile().getProject().getQuietPeriodConfig();
            
        if (quietPeriodConfig.getShouldCleanup()) {
            // Cleanup is built for the source config's class and added first, so it precedes
            // population in the list.
            CleanupStepConfig cleanupStep = 
                CleanupStepConfig.create(sourceConfig.getClass());
            stepList.add(cleanupStep);
        }
         
        // Population is added before the inherited changelog steps, which come after it in the
        // list.
        PopulateWorkspaceStepConfig populateStep = 
            PopulateWorkspaceStepConfig.create(sourceConfig.getClass());
        stepList.add(populateStep);
        
        // Appended last, with startTime passed through unchanged.
        super.includeChangelogSteps(stepList, sourceConfig, startTime);
    }
}
