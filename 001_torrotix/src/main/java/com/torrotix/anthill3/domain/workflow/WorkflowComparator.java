/*
 * Orders workflows so that originating ones come first and, inside each group, by name ignoring
 * case. For example, an originating "zeta" sorts before a non-originating "alpha", and "Beta"
 * sorts before "gamma".
 */
package com.torrotix.anthill3.domain.workflow;

import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

public class WorkflowComparator implements Comparator<Workflow>, Serializable {
    
    /**
     * Implementing Serializable allows the comparator to be serialized, for example as part of a
     * sorted collection.
     */
    private static final long serialVersionUID = 1L;

    public WorkflowComparator() {
        super();
    }

    public int compare(Workflow w1, Workflow w2) {
        int result = 0;
        
        if (w1.isOriginating() != w2.isOriginating()) {
            result = w1.isOriginating() ? -1 : 1;
        }
        else {
            result = StringUtil.compareIgnoreCase(w1.getName(), w2.getName());
        }
        
        return result;
    }
}
