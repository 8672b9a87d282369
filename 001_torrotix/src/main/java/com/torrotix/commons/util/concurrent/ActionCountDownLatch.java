package com.torrotix.commons.util.concurrent;

import java.util.concurrent.CountDownLatch;

/**
 * A CountDownLatch that runs an action once, on the thread whose countDown brings the count to
 * zero.
 */
public class ActionCountDownLatch extends CountDownLatch {

    private final Runnable action;

    public ActionCountDownLatch(int count, Runnable action) {
        super(count);
        if (action == null) {
            throw new NullPointerException("action");
        }
        this.action = action;
    }

    @Override
    public void countDown() {
        boolean run;
        synchronized (this) {
            long before = getCount();
            super.countDown();
            run = before == 1;
        }
        if (run) {
            action.run();
        }
    }
}
