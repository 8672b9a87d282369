package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.profile.BuildProfile;
import com.torrotix.anthill3.domain.repository.Repository;
import com.torrotix.anthill3.domain.workflow.WorkflowCase;

/**
 * The LabelHelper class helps get versions of the build life label in memory by 
 * sanitizing the build life label to make sure that labels are valid given the 
 * current source control setup.
 *
 */
public final class LabelHelper {
    
    /**
     * Get the label for a given build label.
     * 
     * @param label The label for a BuildLife.
     * @return The label given the repository setup.
     */
    public static String sanitizeLabel(String label) {
        // Stays null for a null label or when no repository is found.
        String result = null;
        if (label != null) {
            Repository repository = null;
            WorkflowCase wcase = WorkflowLookup.getCurrentCase();
            if (wcase != null) {
                // The workflow case's build profile gives the first repository choice.
                repository = wcase.getBuildLife().getProfile().getSourceConfig().getRepository();
            }
            
            // Prefer the repository of the current job's build profile, if any.
            JobTrace jtrace = JobTraceLookup.getCurrent();
            if (jtrace != null) {
                BuildProfile profile = jtrace.getBuildProfile();
                if (profile != null) {
                    repository = profile.getSourceConfig().getRepository();
                }
            }
            
            if (repository != null) {
                // The repository decides how the label is rewritten for its source control.
                result = repository.sanitizeLabel(label);
            }
        }
        return result;
    }
    
    private LabelHelper() {
        // empty
    }
}
