/*
 * Quiet-period config variant whose service is the shared instance from NoQuietPeriodService and
 * which has no settings beyond the common ones.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.services.quietperiod.NoQuietPeriodService;
import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;

import java.io.Serializable;

public class QuietPeriodConfigNone
extends QuietPeriodConfig
implements Serializable {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 7179235432036806740L;

    public QuietPeriodService getQuietPeriodService() {
        return NoQuietPeriodService.getInstance();
    }
    
    public QuietPeriodConfig duplicate() {
        QuietPeriodConfigNone dupe = new QuietPeriodConfigNone();
        // The duplicate receives only the attributes that the base class's copyCommonAttributes
        // copies.
        copyCommonAttributes(dupe);
        return dupe;
    }
}
