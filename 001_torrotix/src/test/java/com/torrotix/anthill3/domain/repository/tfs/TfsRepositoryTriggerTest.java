/*
 * Checks that TfsRepositoryTrigger reads an English 12-hour check-in time string the same way when
 * the JVM's default locale is Japanese.
 */
package com.torrotix.anthill3.domain.repository.tfs;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The check-in time read from a TFS event.
 */
public class TfsRepositoryTriggerTest {

    @Test
    public void creationDateIsReadWhateverTheDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.JAPANESE);
        try {
            Date date = new TfsRepositoryTrigger(false)
                .parseTriggerDate("03/14/2012 02:05:09 PM", TimeZone.getTimeZone("UTC"));
            // The PM marker must add twelve hours, giving 14:05:09 UTC.
            assertEquals(1331733909000L, date.getTime());
        }
        finally {
            // The default locale is JVM-wide, so it is put back even when the assertion fails.
            Locale.setDefault(locale);
        }
    }
}
