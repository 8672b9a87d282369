package com.torrotix.codestation2.client.util;

import java.io.PrintStream;

import org.apache.log4j.Level;

/**
 * The client's Logger writing to a PrintStream. The work is done by the command package's
 * logger of the same name; this is the name the client commands use.
 */
public class PrintStreamLogger extends com.torrotix.anthill3.command.codestation2.PrintStreamLogger {

    /**
     * @param log the stream messages are printed to
     * @param level the lowest level printed
     */
    public PrintStreamLogger(PrintStream log, Level level) {
        super(log, level);
    }
}
