package com.torrotix.commons.util.logging;

import org.apache.log4j.Logger;

/**
 * Makes PerfLoggers for one class. They log at debug level to the logger "perf." followed by the
 * class name, so timing can be switched on apart from the class's own logging.
 */
public class PerfLoggerFactory {

    private final Logger logger;

    protected PerfLoggerFactory(Logger logger) {
        this.logger = logger;
    }

    public static PerfLoggerFactory getLoggerFactory(Class<?> klass) {
        return new PerfLoggerFactory(Logger.getLogger("perf." + klass.getName()));
    }

    /**
     * A PerfLogger timing the named operation from now.
     */
    public PerfLogger start(String name) {
        return new PerfLogger(logger, name);
    }
}
