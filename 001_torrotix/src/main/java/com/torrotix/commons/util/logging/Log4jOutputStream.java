package com.torrotix.commons.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An output stream that logs each line written to it as one message at the given level. Bytes are
 * decoded in the platform charset; line ends (\n, \r\n, \r) are not logged. Lines longer than
 * maxLineLength bytes are logged in parts (maxLineLength &lt;= 0: no limit). flush and close log
 * an unfinished line.
 */
public class Log4jOutputStream extends OutputStream {

    private final Logger logger;
    private final Level level;
    private final int maxLineLength;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean lastWasCR = false;
    private boolean closed = false;

    public Log4jOutputStream(Logger logger, Level level, int maxLineLength) {
        if (logger == null) {
            throw new NullPointerException("logger");
        }
        if (level == null) {
            throw new NullPointerException("level");
        }
        this.logger = logger;
        this.level = level;
        this.maxLineLength = maxLineLength;
    }

    @Override
    public synchronized void write(int b)
    throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (b == '\n') {
            if (!lastWasCR) {
                logLine();
            }
            lastWasCR = false;
        }
        else if (b == '\r') {
            logLine();
            lastWasCR = true;
        }
        else {
            lastWasCR = false;
            line.write(b);
            if (maxLineLength > 0 && line.size() >= maxLineLength) {
                logLine();
            }
        }
    }

    @Override
    public synchronized void flush() {
        if (line.size() > 0) {
            logLine();
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            flush();
            closed = true;
        }
    }

    private void logLine() {
        String message = line.toString();
        line.reset();
        logger.log(level, message);
    }
}
