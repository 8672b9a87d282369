package com.torrotix.anthill3.command.workflow;

import static org.junit.Assert.assertTrue;

import com.torrotix.anthill3.domain.workflow.WorkflowCase;
import com.torrotix.anthill3.domain.workflow.WorkflowEndEvent;
import com.torrotix.anthill3.services.event.EventListener;

import java.lang.reflect.Field;

import org.junit.Test;

public class RunWorkflowCommandTest {

    /**
     * With no database to open a unit of work on, the listener's end-event handler throws; the
     * command waiting on the listener must still wake.
     */
    @Test(timeout = 30000)
    public void aFailingEndEventHandlerStillWakesTheWaiter() throws Exception {
        Field field = RunWorkflowCommand.class.getDeclaredField("listener");
        field.setAccessible(true);
        final EventListener listener = (EventListener) field.get(new RunWorkflowCommand(null, null, true));
        final WorkflowEndEvent event = new WorkflowEndEvent(new WorkflowCase(false) {});

        synchronized (listener) {
            new Thread() {
                public void run() {
                    try {
                        listener.handleEvent(event);
                    }
                    catch (RuntimeException e) {
                        // the handler's failure is what this test is about
                    }
                }
            }.start();
            long start = System.currentTimeMillis();
            listener.wait(10000);
            assertTrue("the waiter was not woken", System.currentTimeMillis() - start < 10000);
        }
    }
}
