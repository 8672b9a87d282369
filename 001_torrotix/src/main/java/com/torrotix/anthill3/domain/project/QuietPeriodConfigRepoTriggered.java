/*
 * Quiet-period config variant whose service is the shared instance from
 * RepositoryTriggerQuietPeriodService and which adds no settings of its own.
 */
package com.torrotix.anthill3.domain.project;

import com.torrotix.anthill3.services.quietperiod.QuietPeriodService;
import com.torrotix.anthill3.services.quietperiod.RepositoryTriggerQuietPeriodService;

import java.io.Serializable;

public class QuietPeriodConfigRepoTriggered
extends QuietPeriodConfig
implements Serializable {
    
    /**
     * SVUID
     */
    private static final long serialVersionUID = 148622820343778917L;

    public QuietPeriodService getQuietPeriodService() {
        QuietPeriodService result = RepositoryTriggerQuietPeriodService.getInstance();

        return result;
    }
    
    public QuietPeriodConfig duplicate() {
        QuietPeriodConfigRepoTriggered dupe = new QuietPeriodConfigRepoTriggered();
        // The copy carries only what copyCommonAttributes sets, because this class declares no
        // fields of its own.
        copyCommonAttributes(dupe);
        return dupe;
    }
}
