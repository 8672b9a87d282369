/*
 * Launches the ActiveMQ broker as a child Java process on a background thread and keeps that
 * thread alive until the process exits. run builds the command line from the ActiveMQ directory,
 * the optional extra-arguments file and the manager's loopback port. execute then starts the
 * process, sends its output to the log and waits. run always ends by calling
 * launcherThreadComplete, which unblocks a pending accept in the manager's start.
 */
package com.torrotix.anthill3.main.server.network.jms;

import com.torrotix.commons.util.logging.Log4jOutputStream;
import com.torrotix.shell.ShellException;
import com.torrotix.shell.StreamPump;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This runnable is executed on a background thread to launch ActiveMQ.
 * 
 */
class ActiveMQBrokerRunnable implements Runnable {
    static final Logger log = ActiveMQBrokerProcessManager.log;
    private final ActiveMQBrokerProcessManager manager;
    private final File activeMQDir;
    private final int port;
    
    
    /**
     * The port belongs to the loopback listener opened by the manager's start, and it is passed as
     * the last command-line argument.
     */
    ActiveMQBrokerRunnable(ActiveMQBrokerProcessManager manager, File activeMQDir, int port) {
        super();
        
        this.manager = manager;
        this.activeMQDir = activeMQDir;
        this.port = port;
    }


    /**
     * Launch the Apache ActiveMQ broker JMS.
     * 
     * The broker is launched as a separate Java process. Its classpath is made of the conf
     * directory and every file in the lib directory of the ActiveMQ directory.
     */
    public void run() {
        try {
            File activeMQConfDir = new File(activeMQDir, "conf");
            File activeMQLibDir = new File(activeMQDir, "lib");
            
            File javaHome = new File(System.getProperty("java.home"));
            File javaExe = new File(javaHome, "bin/java");
            
            List<String> cmdLine = new ArrayList<String>();
            
            cmdLine.add(javaExe.getCanonicalPath());
            cmdLine.add("-classpath");
            
            StringBuilder classpath = new StringBuilder();
            classpath.append(activeMQConfDir.getCanonicalPath()).append(File.pathSeparator);
            // Every file in lib is added in whatever order listFiles gives, which is not
            // specified, and the classpath ends with a trailing separator. If lib is missing,
            // listFiles returns null and the loop throws; the outer catch logs that.
            for (File jarFile : activeMQLibDir.listFiles()) {
                classpath.append(jarFile.getCanonicalPath()).append(File.pathSeparator);
            }
            cmdLine.add(classpath.toString());

            cmdLine.add("-Dactivemq.base=" + activeMQDir.getCanonicalPath());
            cmdLine.add("-Dactivemq.home=" + activeMQDir.getCanonicalPath());

            // The activemq_java.args file is used to define custom
            // options for the Java ActiveMQ process.
            // For example: the java heap size can be configured like this:
            //   -Xms2g
            //   -Xmn2g
            //   -Xmx2g
            File activeMQJavaPropsFile = 
                new File(activeMQConfDir, ActiveMQBrokerProcessManager.ACTIVE_MQ_JAVA_ARGS_FILE);
            
            if (activeMQJavaPropsFile.exists()) {
                try (LineNumberReader activeMQJavaPropsReader = 
                        new LineNumberReader(new FileReader(activeMQJavaPropsFile))) {
                    
                    String activeMQJavaProp = activeMQJavaPropsReader.readLine();
                    
                    while (activeMQJavaProp != null) {
                        activeMQJavaProp = activeMQJavaProp.trim();
                        
                        // Each line is trimmed, and each non-blank line that does not start with #
                        // becomes one argument without splitting on spaces. So "  -Xmx2g " adds
                        // -Xmx2g, but "-Xms2g -Xmx2g" on one line stays a single argument.
                        if (activeMQJavaProp.length() > 0 && !activeMQJavaProp.startsWith("#")) {
                            cmdLine.add(activeMQJavaProp);
                        }
                        activeMQJavaProp = activeMQJavaPropsReader.readLine();
                    }
                }
                catch (Exception e) {
                    // A read failure is only logged: lines already added stay on the command line
                    // and the launch goes ahead.
                    log.error("Error reading ActiveMQ additional Java arguments from "
                            + activeMQJavaPropsFile.getAbsolutePath() + " - " + e.toString());
                }
            }

            // The main class comes after all JVM options, so every line from the args file is
            // treated as a JVM option.
            cmdLine.add("com.torrotix.apache.activemq.ActiveMQLauncher");
            cmdLine.add(String.valueOf(port));

            log.info("Starting ActiveMQ broker...");
            execute(activeMQDir, cmdLine);
        }
        catch (Exception ex) {
            log.error("Error starting ActiveMQ broker.", ex);
        }
        finally {
            // This runs after a failure as well as after the process exits, so the manager clears
            // its launcher thread and closes any listener still waiting in accept.
            manager.launcherThreadComplete();
        }
    }


    /**
     * This blocks until the child process exits, so the launcher thread lasts exactly as long as
     * the broker process.
     */
    private void execute(File directory, List<String> command)
            throws ShellException, InterruptedException, IOException {
        
        ProcessBuilder builder = new ProcessBuilder();
        builder.command().addAll(command);
        builder.directory(directory);
        
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            
            for (String s : command) {
                sb.append("'").append(s).append("' ");
            }
            log.debug(sb);
        }

        Process process = builder.start();
        
        // We aren't giving it any input.
        process.getOutputStream().close();
        
        // The process's standard output is logged at INFO and its error stream at ERROR, and both
        // pumps run asynchronously so the two streams are drained at the same time.
        Log4jOutputStream outLogger = new Log4jOutputStream(log, Level.INFO, -1);
        Log4jOutputStream errLogger = new Log4jOutputStream(log, Level.ERROR, -1);
        StreamPump outPump = new StreamPump(process.getInputStream(), outLogger);
        StreamPump errPump = new StreamPump(process.getErrorStream(), errLogger);
        outPump.pumpAsynchronously();
        errPump.pumpAsynchronously();
        
        process.waitFor();
        // The pumps are awaited only after the process exits, so output still left in the pipes is
        // logged before the loggers are flushed and closed.
        outPump.waitForCompletion();
        errPump.waitForCompletion();

        outLogger.flush();
        outLogger.close();
        errLogger.flush();
        errLogger.close();
    }
}
