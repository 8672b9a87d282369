/*
 * Polls a log4j properties file and reapplies it whenever its modification time is newer than the
 * last one applied. The run loop checks, updates if needed, then sleeps, until stop() clears the
 * flag. Each update reconfigures log4j, routes System.out and System.err into the "Server" logger,
 * and can add a console appender. The console appender writes to the stdout captured at
 * construction, so it is not captured by that rerouting.
 */
package com.torrotix.anthill3.main.server;

import com.torrotix.commons.util.logging.Log4jPrintStream;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.WriterAppender;

class Log4jFileWatcher 
implements Runnable {

    private static final String SERVER_LOG_TO_CONSOLE_PROPERTY =
        "anthill3.server.log.to.console";

    private static final String SERVER_LOG_TO_CONSOLE_FORMAT_PROPERTY =
        SERVER_LOG_TO_CONSOLE_PROPERTY + ".format";

    private static final String SERVER_LOG_TO_CONSOLE_FORMAT_DEFAULT =
        "%d{ISO8601} %-5p %c - %m%n";

    private static final String STDOUT_LOGGER_NAME = "stdout";
    
    private final File propertiesFile;
    
    private final long millisBetweenChecks;
    
    /**
     * Captured before any redirection, so stack traces and the console appender reach the real
     * console and do not feed back into log4j.
     */
    private final PrintStream originalSystemOut;
    
    /**
     * Volatile so that stop() from another thread is seen by the loop, which ends after its
     * current sleep.
     */
    private volatile boolean run = true;
    
    private long lastModified;
    
    Log4jFileWatcher(File propertiesFile, long millisBetweenChecks) {
        this.propertiesFile = propertiesFile;
        this.millisBetweenChecks = millisBetweenChecks;
        
        this.originalSystemOut = System.out;
    }
    
    public void run() {
        while (run) {
            if (updateAvailable()) {
                update();
            }
            
            try {
                Thread.sleep(millisBetweenChecks);
            }
            catch (InterruptedException e) {
                // Do Nothing
            }
        }
    }
    
    public void stop() {
        run = false;
    }
    
    /**
     * Package-private and callable directly, for instance to load the file once without waiting
     * for the poll.
     */
    void update() {
        if (propertiesFile.exists()) {
            // Do the updating
            try {
                PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
            }
            catch (Exception e) {
                // A bad configuration is reported on the original console, and the redirection
                // below still goes ahead.
                e.printStackTrace(originalSystemOut);
            }
            addStdoutAppenderIfNeeded();
            System.setOut(new Log4jPrintStream(Logger.getLogger("Server"), Level.INFO));
            System.setErr(new Log4jPrintStream(Logger.getLogger("Server"), Level.ERROR));
            // Recorded after configuring, so updateAvailable returns false until the file is
            // modified again.
            lastModified = propertiesFile.lastModified();
            System.out.println("Logging configured");
        }
    }
    
    private boolean updateAvailable() {
        if (!propertiesFile.exists()) {
            // Resetting to 0 means a file that is deleted and recreated gets loaded even if its
            // timestamp is older than the last one applied.
            lastModified = 0;
            return false;
        }
        
        return lastModified < propertiesFile.lastModified();
    }

    private void addStdoutAppenderIfNeeded() {
        // Added only when the console property is set and no appender named "stdout" is on the
        // root logger, so repeated reloads do not stack duplicates.
        if ((System.getProperty(SERVER_LOG_TO_CONSOLE_PROPERTY) != null)
                && (LogManager.getRootLogger().getAppender(STDOUT_LOGGER_NAME) == null)) {
            String ptrn = System.getProperty(SERVER_LOG_TO_CONSOLE_FORMAT_PROPERTY,
                    SERVER_LOG_TO_CONSOLE_FORMAT_DEFAULT);
            PatternLayout layout = new PatternLayout(ptrn);
            PrintWriter writer = new PrintWriter(originalSystemOut);
            WriterAppender appender = new WriterAppender(layout, writer) {
                // A no-op closeWriter keeps the original System.out open when the appender is
                // closed.
                protected void closeWriter() {}
            };

            appender.setName(STDOUT_LOGGER_NAME);
            LogManager.getRootLogger().addAppender(appender);
        }
    }

}
