/*
 * Orders workflows so originating ones come before non-originating ones, then compares the names
 * of their projects' environment groups with StringUtil.compareIgnoreCase.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.anthill3.domain.environmentgroup.EnvironmentGroup;
import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for workflows that compares the Environment Group name that the workflow is associated with
 */
public class WorkflowEnvironmentGroupNameComparator implements Comparator<Workflow>, Serializable {
    private static final long serialVersionUID = 1L;

    public WorkflowEnvironmentGroupNameComparator() {
    }
        
    public int compare(Workflow w1, Workflow w2) {

        int result = 0;
        
        // Originating status decides first: an originating w1 against a non-originating w2 gives
        // -1, and the reverse gives 1. Group names are compared only when both workflows share the
        // same status.
        if (w1.isOriginating() != w2.isOriginating()) {
            result = w1.isOriginating() ? -1 : 1;
        }
        else {
            EnvironmentGroup environmentGroup1 = w1.getProject().getEnvironmentGroup();
            EnvironmentGroup environmentGroup2 = w2.getProject().getEnvironmentGroup();
            
            result = StringUtil.compareIgnoreCase(environmentGroup1.getName(), environmentGroup2.getName());
        }
        
        return result;
    }
}
