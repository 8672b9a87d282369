/*
 * Carries out one firing of a schedule. Inside a unit of work opened as the system user, it
 * dereferences the handle, checks that it is a Schedule, and calls prepare on every schedulable
 * with one shared context map before calling run on any of them. The finished flag is set and the
 * unit of work closed however run ends.
 */
package com.torrotix.anthill3.services.scheduler;

import com.torrotix.anthill3.domain.persistent.Handle;
import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.persistent.Persistent;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.schedule.Schedule;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is the set of actions that will be taken for each run of the timer
 */
class ScheduleRunnable
implements Runnable {
    
    private static final Logger log = Logger.getLogger(ScheduleRunnable.class.getName());
    
    private Handle scheduleHandle;
    private Set preparedSet = new HashSet();
    
    /**
     * Set to true in run's finally block, so it also reports true after a failed run.
     */
    private boolean isFinished = false;
    
    
    protected ScheduleRunnable(Handle scheduleHandle) {
        this.scheduleHandle = scheduleHandle;
    }
    
    
    protected void setIsFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }
    
    
    public boolean isFinished() {
        return isFinished;
    }


    protected synchronized void markAsPrepared(Schedulable schedulable) {
        preparedSet.add(schedulable);
    }

    
    public void run() {
        UnitOfWork uow = null;
        
        try {
            // The unit of work is created first so that the dereference and the schedulable calls
            // below happen inside it.
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            Persistent handleObject = scheduleHandle.dereference();
            
            // These runtime exceptions are not caught here; they reach the caller, which for
            // QuartzJob means they are logged.
            if (handleObject == null) {
                throw new NullPointerException("handle object is null");
            }
            if (handleObject instanceof Schedule == false) {
                throw new ClassCastException("handle object is not a schedule");
            }
            
            Schedule schedule = (Schedule)handleObject;
            Schedulable[] schedulableArray = schedule.getSchedulableArray();
            
            if (schedulableArray == null) {
                throw new NullPointerException("schedulableArray is null");
            }
            
            log.info("Firing schedule '" + schedule + "' with " + 
                    schedulableArray.length + " scheduled items.");

            // The one map passed to every prepare lets later schedulables see entries put there by
            // earlier ones. With items A and B, the order is A.prepare, B.prepare, A.run, B.run.
            Map context = new HashMap();
            
            for (Schedulable schedulable : schedulableArray) {
                schedulable.prepare(context);
            }

            for (Schedulable schedulable : schedulableArray) {
                schedulable.run();
            }
        }
        catch (PersistenceException e) {
            // Only the checked PersistenceException is wrapped, because run cannot throw it; other
            // exceptions pass through unchanged.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            setIsFinished(true);
            // uow stays null when UnitOfWork.create failed, so there is nothing to close.
            if (uow != null) {
                uow.close();
            }
        }
    }
}
