/*
 * Checks that adding made-up licence text through LicenseServiceClient, with an admin connection
 * open, fails with an IllegalStateException whose message starts with License is invalid.
 */
package com.torrotix.anthill3.main.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.anthill3.main.server.TestServer;
import com.torrotix.anthill3.services.license.LicenseServiceClient;

import org.junit.Test;

/**
 * The licence store through the remote client.
 */
public class LicenseServiceClientTest {

    @Test
    public void madeUpLicenceTextIsRefusedAsInvalid() throws Exception {
        AnthillClient admin = TestServer.shared().connectAdmin();
        try {
            new LicenseServiceClient().addLicense("License-ID=1\nLicensed-To=nobody\n--signature--\nabc");
            // fail throws an AssertionError, which the IllegalStateException catch does not take,
            // so a licence that was accepted fails the test.
            fail("a made-up licence was added");
        }
        catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("License is invalid"));
        }
        finally {
            admin.disconnect();
        }
    }
}
