package com.torrotix.commons.util.logging;

import java.io.PrintStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A PrintStream (to stand in for System.out or System.err) that logs each printed line as one
 * message at the given level.
 */
public class Log4jPrintStream extends PrintStream {

    public Log4jPrintStream(Logger logger, Level level) {
        super(new Log4jOutputStream(logger, level, -1), false);
    }
}
