/*
 * Attaches a collecting appender to a log4j logger and writes through Log4jPrintStream. One
 * println is expected to produce exactly one logged message whose text is the printed line.
 */
package com.torrotix.commons.util.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class Log4jPrintStreamTest {

    @Test
    public void printlnLogsOneMessage() {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(Log4jPrintStreamTest.class);
        // With additivity off, events reach only this appender and not the root logger's; the INFO
        // level lets the INFO events through.
        logger.setAdditivity(false);
        logger.setLevel(Level.INFO);
        logger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                messages.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });

        new Log4jPrintStream(logger, Level.INFO).println("hello");

        // Exactly one "hello" shows that println's line separator is neither logged as a message
        // of its own nor left at the end of this one.
        assertEquals(Arrays.asList("hello"), messages);
    }
}
