package com.torrotix.anthill3.cert.management.client;

import org.junit.Test;

public class TrustCertMessageListenerTest {

    /** A wake-up without a reply (as a spurious one) must not end the wait with a timeout. */
    @Test
    public void wakeUpWithoutReplyKeepsWaiting() throws Exception {
        final TrustCertMessageListener listener = new TrustCertMessageListener();
        Thread replier = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    synchronized (listener) {
                        listener.notifyAll();
                    }
                    Thread.sleep(100);
                    synchronized (listener) {
                        listener.isComplete = true;
                        listener.notifyAll();
                    }
                }
                catch (InterruptedException e) {
                    // ends the replier
                }
            }
        };
        replier.start();
        listener.waitForResponse(10000);
        replier.join();
    }
}
