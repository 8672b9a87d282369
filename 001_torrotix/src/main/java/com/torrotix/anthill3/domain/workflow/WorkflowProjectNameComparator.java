/*
 * Orders workflows with originating ones first, then compares their projects' names with
 * StringUtil.compareIgnoreCase.
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for workflows that compare the project name that the workflow is associated with
 */
public class WorkflowProjectNameComparator implements Comparator<Workflow>, Serializable {
    private static final long serialVersionUID = 1L;

    public WorkflowProjectNameComparator() {
    }
        
    public int compare(Workflow w1, Workflow w2) {

        int result = 0;
        
        // A difference in originating status decides the result without looking at names: an
        // originating w1 gives -1, and a non-originating w1 gives 1.
        if (w1.isOriginating() != w2.isOriginating()) {
            result = w1.isOriginating() ? -1 : 1;
        }
        else {
            result = StringUtil.compareIgnoreCase(w1.getProject().getName(), w2.getProject().getName());
        }
        
        return result;
    }
}
