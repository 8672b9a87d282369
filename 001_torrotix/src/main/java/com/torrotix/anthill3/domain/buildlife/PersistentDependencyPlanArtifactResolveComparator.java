/*
 * Orders dependency plan resolves by build life, then artifact set name, then directory, the last
 * two ignoring case; PersistentDependencyPlan uses it to sort the lists it returns of resolves to
 * skip and to transfer.
 */
package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

public class PersistentDependencyPlanArtifactResolveComparator implements Comparator<PersistentDependencyPlanArtifactResolve> {

    public int compare(PersistentDependencyPlanArtifactResolve pdpar1, PersistentDependencyPlanArtifactResolve pdpar2) {
        // The same object, including two nulls, compares equal; otherwise a null resolve sorts
        // before any non-null one.
        if(pdpar1 == pdpar2) {
            return 0;
        }
        else if(pdpar1 == null) {
            return -1;
        }
        else if(pdpar2 == null) {
            return 1;
        }

        // First compare the build lives
        int result = ObjectUtil.compare(pdpar1.getLife(), pdpar2.getLife());
        if(result == 0) {
            // The build lives are the same, so compare the artifact sets
            result = StringUtil.compareIgnoreCase(pdpar1.getSet().getName(), pdpar2.getSet().getName());
            if(result == 0) {
                result = StringUtil.compareIgnoreCase(pdpar1.getDirectory(), pdpar2.getDirectory());
            }
        }
        return result;
    }

}
