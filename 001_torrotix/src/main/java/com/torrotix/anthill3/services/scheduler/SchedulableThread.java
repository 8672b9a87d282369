/*
 * Runs one Schedulable on its own thread in two phases that a ScheduleRunnable coordinates. First
 * it prepares the schedulable and reports it as prepared to the manager. Only after a successful
 * prepare does it wait on the manager's monitor until the manager reports finished, and then it
 * runs the schedulable. All of this happens inside a UnitOfWork created for the system user and
 * closed at the end.
 */
package com.torrotix.anthill3.services.scheduler;

import com.torrotix.anthill3.domain.persistent.PersistenceException;
import com.torrotix.anthill3.domain.persistent.PersistenceRuntimeException;
import com.torrotix.anthill3.domain.schedule.Schedulable;
import com.torrotix.anthill3.domain.security.UserFactory;
import com.torrotix.anthill3.persistence.UnitOfWork;

import java.util.Map;

import org.apache.log4j.Logger;

class SchedulableThread 
extends Thread {
    private static final Logger log = Logger.getLogger(SchedulableThread.class.getName()); 

    /**
     * Every schedulable thread is created in this single group.
     */
    static final ThreadGroup group = new ThreadGroup("SchedulableThreadGroup");
    
    /**
     * Source of thread names; the first thread is named "0".
     */
    static long threadId = 0;

    /**
     * Synchronized, so threads built at the same time never get the same name.
     */
    private static synchronized long nextThreadId() {
        return threadId++;
    }

    private Schedulable schedulable;
    
    private ScheduleRunnable manager;
    
    private Map context;

    
    protected SchedulableThread(Schedulable schedulable, ScheduleRunnable manager, Map context) {
        super(group, String.valueOf(nextThreadId()));
        
        this.schedulable = schedulable;
        
        this.manager = manager;
        
        this.context = context;
    }

    
    @Override
    public void run() {
        boolean isPrepared = false;
        UnitOfWork uow = null;
        
        try {
            uow = UnitOfWork.create(UserFactory.getSystemUser());
            
            try {
                schedulable.prepare(context);
                
                isPrepared = true;
            }
            catch (Exception e) {
                log.error("Schedulable threw exception while preparing", e);
            }
            finally {
                // In finally, so the manager is told about this schedulable whether prepare
                // succeeded or threw.
                manager.markAsPrepared(schedulable);
            }
            
            // Only wait and execute if the schedulable was prepared without error.
            if (isPrepared) {
                synchronized (manager) {
                    try {
                        // The loop re-checks after each wake-up, since wait can return without a
                        // notify. The thread can only wake through notify or notifyAll on the
                        // manager object.
                        while (!manager.isFinished()) {
                            manager.wait();
                        }
                    }
                    catch (InterruptedException e) {
                        // After an interruption the thread stops waiting and still goes on to run
                        // the schedulable.
                        log.error("Scheduled object was released from " +
                                "waiting before the other objects in the same " +
                                "schedule were: "+schedulable);
                    }
                }
                
                try {
                    schedulable.run();
                }
                catch (Exception e) {
                    // Failures from run are logged and not rethrown, so one schedulable cannot
                    // stop the thread's cleanup.
                    log.error("Schedulable threw exception while running", e);
                }
            }
        }
        catch (PersistenceException e) {
            // run() cannot throw checked exceptions, so persistence failures are rethrown
            // unchecked.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            // uow is null when UnitOfWork.create itself failed, so there is nothing to close.
            if (uow != null) {
                uow.close();
            }
        }
    }
}
