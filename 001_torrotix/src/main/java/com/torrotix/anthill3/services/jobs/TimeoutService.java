package com.torrotix.anthill3.services.jobs;

import com.torrotix.anthill3.domain.jobtrace.StepTrace;
import com.torrotix.anthill3.services.event.EventListener;
import com.torrotix.anthill3.services.event.EventService;
import com.torrotix.anthill3.services.event.criteria.Criteria;
import com.torrotix.anthill3.step.Step;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.EventObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Monitors step timeouts and aborts steps when they time out.
 */
public class TimeoutService {

    /**
     * The enclosed instance holder is used to delay initialization until the class is first used.
     */
    private static class InstanceHolder {

        /**
         * Holder-class initialization makes creation and listener registration happen once, on the
         * first getInstance call, and without extra locking.
         */
        static final TimeoutService instance = new TimeoutService();

        static {
            // Listeners are registered only after the instance is fully constructed.
            instance.registerEventListeners();
            if (log.isDebugEnabled()) {
                log.debug("TimeoutService created");
            }
        }
    }

    /**
     * Gets the single instance of this service.
     *
     * @return An instance of this service.
     */
    public static TimeoutService getInstance() {
        return InstanceHolder.instance;
    }
    
    private final static Logger log = Logger.getLogger(TimeoutService.class);
    
    /**
     * Schedules timeouts (delays) and submits abort step runnables.
     */
    private final ScheduledExecutorService scheduledExecutor = 
        Executors.newScheduledThreadPool(1, new NamedThreadFactory("TimeoutService-Scheduler", NamedThreadFactory.ThreadMode.DAEMON));

    /**
     * Executes the abort step runnables.
     */
    private final ExecutorService timeoutExecutor = 
        Executors.newCachedThreadPool(new NamedThreadFactory("TimeoutService-Timeout", NamedThreadFactory.ThreadMode.DAEMON));
    
    /**
     * A map of StepTraces to timeouts (ScheduledFutures).
     */
    private final Map<StepTrace, ScheduledFuture<?>> stepTrace2timeoutMap = 
        new ConcurrentHashMap<StepTrace, ScheduledFuture<?>>();

    /**
     * Set when the service is shutdown.
     */
    private volatile boolean isShutdown;
    
    /**
     * Listens for StepTrace start date changes to set step timeouts.
     */
    private final EventListener startDateChangedListener = new StepTraceStartDateChangedEventListener();

    /**
     * Listens for StepTrace end date changes to cancel step timeouts.
     */
    private final EventListener endDateChangedListener = new StepTraceEndDateChangedEventListener();
    
    /**
     * Constructs this service.
     */
    private TimeoutService() {
        super();
    }

    /**
     * Processes start date changed events.
     *
     * @param event The event to process.
     */
    protected void startDateChangedEventReceived(StepTraceStartDateChangeEvent event) {
        
        // verify input
        if (event == null) {
            return;
        }
        
        Step step = event.getStep();
        
        // only set timeouts for steps with timeouts
        if (step.getTimeout() > 0) {

            // compute the timeout delay
            StepTrace stepTrace = step.getStepTrace();
            // The delay subtracts the time already spent between the step's start and this event.
            // For example, a 60000 ms timeout received 1500 ms after start gives a 58500 ms delay.
            // A negative delay makes the scheduler run the timeout at once.
            long eventReceiptOffset = System.currentTimeMillis() - stepTrace.getStartDate().getTime();
            long delay = step.getTimeout() - eventReceiptOffset;
            
            // schedule the timeout
            Runnable timeout = new TimeoutRunnable(event.getStepExecutor(), step);
            // The scheduler has a single thread. TimeoutRunnable only hands off the abort, so one
            // slow abort does not hold back other timeouts.
            ScheduledFuture<?> marker = scheduledExecutor.schedule(timeout, delay, TimeUnit.MILLISECONDS);
            
            // store the timeout
            stepTrace2timeoutMap.put(stepTrace, marker);
            
            if (log.isDebugEnabled()) {
                log.debug("Step timeout set");
            }
        }
    }
    
    /**
     * Processes end date changed events.
     *
     * @param event The event to process.
     */
    protected void endDateChangedEventReceived(StepTraceEndDateChangeEvent event) {
        
        // verify input
        if (event == null) {
            return;
        }
        
        // cancel the timeout
        StepTrace stepTrace = event.getStepTrace();
        if (stepTrace != null) {
            // remove timeout from map
            ScheduledFuture<?> future = stepTrace2timeoutMap.remove(stepTrace);
            if (future != null) {
                // cancel the timeout; interrupt if running
                future.cancel(true);
                if (log.isDebugEnabled()) {
                    log.debug("Step timeout cancelled");
                }
            }
        }
    }
    
    /**
     * Determines whether the service is shutdown.
     *
     * @return true if the service is shutdown; false otherwise.
     */
    public boolean isShutdown() {
        return isShutdown;
    }
    
    /**
     * Shuts down this service without waiting for scheduled timeouts to fire.
     */
    public void shutdown() {

        // The flag is set first, so isShutdown already reports true while listeners and executors
        // are being stopped.
        isShutdown = true;
        
        // ignore timeout notifications
        unregisterEventListeners();
        
        // cancel all timeouts
        scheduledExecutor.shutdownNow();
        
        // interrupt any abort step tasks that are already running
        timeoutExecutor.shutdownNow();
    }
    
    /**
     * Verifies that the service is shutdown and reports any timeouts still held.
     *
     * @throws InterruptedException
     */
    public void waitForShutdown() throws InterruptedException {

        // verify that the service has been shutdown
        if (!isShutdown()) {
            // shutdown() must be called before this method.
            throw new IllegalStateException("Timeout Service not shutdown");
        }
        
        // let scheduled timeouts fire
        scheduledExecutor.shutdown();
        scheduledExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        
        // let submitted abort step tasks complete
        timeoutExecutor.shutdown();
        timeoutExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        
        // Entries left here belong to steps whose timeout neither fired nor was cancelled by an
        // end-date event.
        int size = stepTrace2timeoutMap.size();
        if (size > 0) {
            log.warn("stepTrace2timeoutMap end size " + size);
        }
    }

    /**
     * Registers event listeners.
     */
    private void registerEventListeners() {

        EventService eventService = EventService.getInstance();
        eventService.registerEventListener(startDateChangedListener);
        eventService.registerEventListener(endDateChangedListener);
    }

    /**
     * Unregisters event listeners.
     */
    private void unregisterEventListeners() {

        EventService eventService = EventService.getInstance();
        eventService.removeEventListener(startDateChangedListener);
        eventService.removeEventListener(endDateChangedListener);
    }

    /**
     * An EventListener that deals with starting step timeouts upon StepTrace start date changes.
     */
    private final class StepTraceStartDateChangedEventListener implements EventListener {
        
        /**
         * Process the specified event object.
         *
         * @param event An event object for processing.
         */
        @Override
        public void handleEvent(EventObject event) {
            
            // type check the event
            if (event instanceof StepTraceStartDateChangeEvent) {
                // The instanceof check above guards this cast. Other event types are ignored.
                StepTraceStartDateChangeEvent stepTraceEvent = 
                    (StepTraceStartDateChangeEvent) event;
                startDateChangedEventReceived(stepTraceEvent);
            }
        }

        /**
         * Returns the class of event that this object wishes to be notified of.
         *
         * @return this object's event class of interest
         */
        @Override
        public Class<StepTraceStartDateChangeEvent> getEventClass() {
            return StepTraceStartDateChangeEvent.class;
        }

        /**
         * Returns criteria that has to be met for an event to be fired. The criteria specified is
         * considered to be conditional, all of the criteria must be true for the event to be
         * fired.
         *
         * @return array of criteria for the event
         */
        @Override
        public Criteria[] getCriteria() {
            // No criteria are given, so selection rests only on the event class and the instanceof
            // check.
            return null;
        }
    }

    /**
     * An EventListener that deals with cancelling step timeouts upon StepTrace end date changes.
     */
    private final class StepTraceEndDateChangedEventListener implements EventListener {
        
        /**
         * Process the specified event object.
         *
         * @param event An event object for processing.
         */
        @Override
        public void handleEvent(EventObject event) {
            
            // type check the event
            if (event instanceof StepTraceEndDateChangeEvent) {
                StepTraceEndDateChangeEvent stepTraceEvent = 
                    (StepTraceEndDateChangeEvent) event;
                endDateChangedEventReceived(stepTraceEvent);
            }
        }

        /**
         * Returns the class of event that this object wishes to be notified of.
         *
         * @return this object's event class of interest
         */
        @Override
        public Class<StepTraceEndDateChangeEvent> getEventClass() {
            return StepTraceEndDateChangeEvent.class;
        }

        /**
         * Returns criteria that has to be met for an event to be fired. The criteria specified is
         * considered to be conditional, all of the criteria must be true for the event to be
         * fired.
         *
         * @return array of criteria for the event
         */
        @Override
        public Criteria[] getCriteria() {
            return null;
        }
    }
    
    private final class TimeoutRunnable implements Runnable {
        
        private final StepExecutor executor;
        
        private final Step step;
        
        TimeoutRunnable(StepExecutor executor, Step step) {
            // Null arguments fail when the timeout is scheduled, not later on the scheduler
            // thread.
            if (executor == null) {
                throw new NullPointerException("executor");
            }
            if (step == null) {
                throw new NullPointerException("step");
            }
            
            this.executor = executor;
            this.step = step;
        }
        
        /**
         * Submits an AbortRunnable.
         */
        @Override
        public void run() {
            Runnable runnable = new AbortRunnable(executor, step);
            // The abort runs on the cached pool, which keeps the single scheduler thread free for
            // other timeouts.
            timeoutExecutor.execute(runnable);
        }
    }
    
    private final class AbortRunnable implements Runnable {
        
        private final StepExecutor executor;
        
        private final Step step;
        
        /**
         * The step's trace, used as the key in the timeout map.
         */
        private final StepTrace trace;
        
        AbortRunnable(StepExecutor executor, Step step) {
            if (executor == null) {
                throw new NullPointerException("executor");
            }
            if (step == null) {
                throw new NullPointerException("step");
            }
            
            this.executor = executor;
            this.step = step;
            // The trace is captured once, so removal uses the key that was present when the abort
            // was created. A step without a trace is rejected here.
            this.trace = step.getStepTrace();
            if (trace == null) {
                throw new NullPointerException("step.getStepTrace()");
            }
        }
        
        /**
         * Invokes the executor's abortDueToTimeout method and removes the timeout from the map.
         */
        @Override
        public void run() {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Step timeout fired; aborting step");
                }
                executor.abortDueToTimeout(step);
            } catch (Throwable t) {
                // Any Throwable is caught and logged, so failures show up rather than being lost
                // in the executor. The finally block clears the map entry on both success and
                // failure.
                log.error("Abort step due to timeout encountered an error: " + t.toString(), t);
            } finally {
                // remove timeout from map
                stepTrace2timeoutMap.remove(trace);
            }
        }
    }
}
