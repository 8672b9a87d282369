package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;

import java.util.Comparator;

/**
 * Compares build lives by codestation project name (ignoring case), then by the build lives' own
 * order, then by id, so two different build lives never compare equal.
 */
public class CodestationCompatableBuildLifeProjectNameComparator 
implements Comparator<CodestationCompatableBuildLife> {

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(CodestationCompatableBuildLife life1, CodestationCompatableBuildLife life2) {
        if (life1 == life2) {
            return 0;
        }
        else if (life1 == null) {
            return -1;
        }
        else if (life2 == null) {
            return 1;
        }
        
        int result = StringUtil.compareIgnoreCase(life1.getCodestationProject().getName(),
                life2.getCodestationProject().getName());
        if (result == 0) {
            result = ObjectUtil.compare(life1, life2);
            if (result == 0) {
                result = ObjectUtil.compare(life1.getId(), life2.getId());
            }
        }
        return result;
    }
}
