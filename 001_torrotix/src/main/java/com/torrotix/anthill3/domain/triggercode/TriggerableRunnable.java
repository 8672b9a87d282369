/*
 * Runs a Triggerable, typically on another thread, under the user who was current when the
 * runnable was built. It passes along the supplied properties and an optional trigger date.
 */
package com.torrotix.anthill3.domain.triggercode;

import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.ObjectUtils;

public class TriggerableRunnable implements Runnable {

    private Triggerable triggerable;
    private Properties properties;
    private User user;
    private Date triggerDate;

    public TriggerableRunnable(Triggerable triggerable, Properties properties) {
        this.triggerable = triggerable;
        this.properties = properties;

        // The user is captured here, on the creating thread. The thread that later calls run may
        // have no current unit of work.
        if (UnitOfWork.hasCurrent()) {
            this.user = UnitOfWork.getCurrent().getUser();
        }
    }

    public void run() {
        UnitOfWork uow = null;
        try {
            if (this.user != null) {
                // Without a captured user, no unit of work is opened, and trigger runs with
                // whatever unit of work the running thread already has.
                uow = UnitOfWork.create(this.user);
            }

            triggerable.trigger(getTriggerDate(), properties, null);
        }
        finally {
            if (uow != null) {
                uow.close();
            }
        }
    }

    public void setTriggerDate(Date triggerDate) {
        this.triggerDate = triggerDate;
    }

    public Date getTriggerDate() {
        // Returns a copy, or null when no date was set, so callers cannot change the stored date
        // through the result.
        return ObjectUtils.clone(triggerDate);
    }
}
