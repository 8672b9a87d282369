/*
 * Runnable whose run calls init on the LicenseEventServer given at construction.
 */
package com.torrotix.anthill3.services.license.eventserver;

class LicenseEventServerRunnable
    implements Runnable {
    final LicenseEventServer eventServer;

    LicenseEventServerRunnable(LicenseEventServer s) {
        eventServer = s;
    }

    @Override
    public void run() {
        eventServer.init();
    }
}
