/*
 * Checks that a fixed recipient whose address is a ${p:team} lookup is notified at the value that
 * the bound LookupContext holds for team. The context is bound before the generator runs and
 * unbound in finally.
 */
package com.torrotix.anthill3.domain.notification;

import static org.junit.Assert.assertEquals;

import com.torrotix.anthill3.runtime.scripting.LookupContext;

import org.junit.Test;

public class FixedNotificationRecipientGeneratorTest {

    @Test
    public void anAddressGivenAsAPropertyLookupIsNotifiedAtItsValue() {
        LookupContext context = new LookupContext();
        context.setValue("team", "dev@example.com");
        // Bound before the recipients are determined, because the address is resolved from this
        // context.
        LookupContext.bind(context);
        try {
            FixedNotificationRecipientGenerator generator = new FixedNotificationRecipientGenerator();
            generator.addRecipient(new FixedNotificationRecipient("${p:team}", null, null, null));
            // Called with null; the result must have exactly one recipient, with the resolved
            // address.
            NotificationRecipient[] recipients = generator.determineRecipientArrayFor(null);
            assertEquals(1, recipients.length);
            assertEquals("dev@example.com", ((FixedNotificationRecipient) recipients[0]).getEmailAddress());
        }
        finally {
            // Unbinding in finally keeps a failed assertion from leaving the context bound for
            // later code.
            LookupContext.unbind();
        }
    }
}
