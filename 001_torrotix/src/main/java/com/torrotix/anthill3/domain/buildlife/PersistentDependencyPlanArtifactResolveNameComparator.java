package com.torrotix.anthill3.domain.buildlife;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

/**
 * Compares resolves by codestation project name (ignoring case), then build
 * life, artifact set name and directory.
 */
public class PersistentDependencyPlanArtifactResolveNameComparator implements
        Comparator<PersistentDependencyPlanArtifactResolve> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(PersistentDependencyPlanArtifactResolve pdpar1, PersistentDependencyPlanArtifactResolve pdpar2) {
        // The same instance or two nulls compare equal; a null resolve sorts before a non-null
        // one.
        if(pdpar1 == pdpar2) {
            return 0;
        }
        else if(pdpar1 == null) {
            return -1;
        }
        else if(pdpar2 == null) {
            return 1;
        }

        // First compare codestation project name
        int result = StringUtil.compareIgnoreCase(pdpar1.getLife().getCodestationProject().getName(),
                    pdpar2.getLife().getCodestationProject().getName());
        if(result == 0) {
            // The codestation projects are the same, so compare the build lives
            result = ObjectUtil.compare(pdpar1.getLife(), pdpar2.getLife());
            if(result == 0) {
                // The build lives are the same, so compare the artifact sets
                result = StringUtil.compareIgnoreCase(pdpar1.getSet().getName(), pdpar2.getSet().getName());
                if(result == 0) {
                    result = StringUtil.compareIgnoreCase(pdpar1.getDirectory(), pdpar2.getDirectory());
                }
            }
        }
        return result;
    }

}
