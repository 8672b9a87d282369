/*
 * get() returns the dump as a string, and write() sends it to any Writer. Threads are listed
 * alphabetically, ignoring case.
 */
package com.torrotix.anthill3.main.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Generates a text thread dump listing each thread's name, state and stack.
 */
public class ThreadDump {
    public String get() {
        StringWriter w = new StringWriter();
        write(w);
        return w.toString();
    }
    
    public void write(Writer writer) {
        final PrintWriter pw = new PrintWriter(writer);
        // Get all threads, sorted by name
        ThreadMXBean threadMBean = ManagementFactory.getThreadMXBean();

        // When thread CPU time measurement is disabled in the JVM, nothing at all is written.
        if (threadMBean.isThreadCpuTimeEnabled()) {
            long[] ids = threadMBean.getAllThreadIds();
            // The second argument caps each stack at 10 frames.
            ThreadInfo[] infos = threadMBean.getThreadInfo(ids, 10);
            Arrays.sort(infos, new Comparator<ThreadInfo>() {
                public int compare(ThreadInfo obj1, ThreadInfo obj2) {
                    if (obj1 == null || obj2 == null) {
                        // Null entries sort after all named threads, and two nulls compare equal.
                        return obj1 == obj2 ? 0 : (obj1 == null ? 1 : -1);
                    }
                    return obj1.getThreadName().compareToIgnoreCase(obj2.getThreadName());
                }
            });
            for (int t = 0; t < infos.length; t++) {
                // Threads that ended before their info was read sort last and are skipped.
                if (infos[t] == null) {
                    continue;
                }
                String name = infos[t].getThreadName();
                String status = String.valueOf(infos[t].getThreadState());
                // A blank line separates entries; none is printed before the first one.
                if (t > 0) {
                    pw.println();
                }
                pw.println(name + " - " + status);
                StackTraceElement[] elements = infos[t].getStackTrace();
                for (int s = 0; s < elements.length; s++) {
                    // Each frame is indented four spaces under its thread's "name - STATE" line.
                    pw.println("    " + elements[s]);
                }
            }
        }
    }
}
