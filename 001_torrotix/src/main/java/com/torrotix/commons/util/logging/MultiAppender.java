/*
 * Routes each log4j event to a file appender chosen by the event's NDC string, so each job, step
 * or command context writes to its own log file. All instances share a static map from NDC string
 * to a wrapper that builds the appender. LoggingContext adds and removes entries, while append()
 * looks entries up and adds any that are missing. Files go under the resolved base log directory,
 * at a path derived from the NDC, using the layout last given to setLayout.
 */
package com.torrotix.commons.util.logging;

import com.torrotix.anthill3.runtime.paths.LogPathHelper;
import com.torrotix.commons.util.CollectionUtil;
import com.torrotix.commons.util.lazy.SafeLazyFinalReference;
import com.torrotix.devilfish.services.var.VarService;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A simple appending implementation container class.
 */
public class MultiAppender extends AppenderSkeleton {
    /**
     * Key used in place of a null NDC, since ConcurrentHashMap rejects null keys.
     */
    private static final String NULL_NDC_KEY = "_NULL_NDC_";

    private static final ConcurrentHashMap<String,AppenderWrapper> ndc2appender =
                        CollectionUtil.createMapWithConcurrency(64);

    /**
     * Layout handed to each file appender built after it is set; appenders already built keep the
     * layout they were constructed with.
     */
    private static volatile Layout localLayout;

    protected static void setLocalLayout(Layout layout) {
        localLayout = layout;
    }

    /**
     * putIfAbsent keeps one wrapper per key when threads race: the losing thread's new wrapper is
     * dropped and the existing one's appender is returned. The result is null when no file
     * appender could be built.
     */
    static Appender createAppenderForNdc(String ndc) {
        String key = ndc;
        if( key == null ) {
            key = MultiAppender.NULL_NDC_KEY;
        }

        AppenderWrapper w = new AppenderWrapper(ndc);

        AppenderWrapper wrapper = ndc2appender.putIfAbsent(key, w);
        if( wrapper == null ) {
            wrapper = w;
        }

        Appender appender = wrapper.get();

        return appender;
    }

    /**
     * Removes the entry first, so later events for this NDC get a new wrapper, then closes the
     * wrapper's appender when it is non-null.
     */
    static void closeAppenderForNdc(String ndc) {
        String key = ndc;
        if( key == null ) {
            key = MultiAppender.NULL_NDC_KEY;
        }

        AppenderWrapper wrapper = ndc2appender.remove(key);
        if( wrapper != null ) {
            Appender appender = wrapper.get();
            if( appender != null ) {
                appender.close();
            }
        }
    }

    private static Appender getAppender(String ndc) {
        return MultiAppender.createAppenderForNdc(ndc);
    }

    /**
     * Any failure resolving the base path, including errors, yields null, which disables file
     * output for that NDC.
     */
    private static String getLogDirPath() {
        try {
            VarService vs = VarService.getInstance();
            String path = vs.resolve(LogPathHelper.getInstance().getBaseLogPath());
            return path;
        }
        catch (Throwable swallow) {
            return null;
        }
    }

    /**
     * Builds a path relative to the log directory: the first NDC entry becomes the directory and
     * the remaining entries, with spaces turned into '$', become the file name. For "J 2 7" this
     * gives J/2$7$text$plain$log.log, for "J" alone J/main.log, and for a null NDC null.
     */
    private static String getName(String ndc) {
        String result = null;

        StringBuilder sb = new StringBuilder();

        String firstStamp = NdcUtils.head(ndc);
        if( firstStamp != null ) {
            sb.append(firstStamp);
            sb.append(File.separatorChar);

            String remainder = NdcUtils.tail(ndc);
            if( remainder != null ) {
                sb.append(remainder.replace(' ','$'));
                sb.append("$text$plain$log");
            }
            else {
                sb.append("main");
            }
            sb.append(".log");

            result = sb.toString();
        }

        return result;
    }


    /**
     * Parent directories are created before the FileAppender opens the file. A null result,
     * returned when the directory or name is missing or creation fails, means events for that NDC
     * are dropped.
     */
    private static Appender buildAppender(String ndc) {
        String logDirPath = getLogDirPath();
        if( logDirPath != null ) {
            try {
                String name = getName(ndc);
                if( name == null ) {
                    return null;
                }

                File path = new File(logDirPath, name).getAbsoluteFile();

                File parent = path.getParentFile();
                if( parent != null ) {
                    parent.mkdirs();
                }

                return new FileAppender(localLayout, path.getPath());
            }
            catch (Exception swallow) {
                return null;
            }
        }
        return null;
    }


    /**
     * Map value whose appender comes from initialValue, built for the NDC the wrapper was created
     * with.
     */
    static final class AppenderWrapper
    extends SafeLazyFinalReference<Appender>
    {
        final String ndc;

        AppenderWrapper(String ndc) {
            super();
            this.ndc = ndc;
        }

        @Override
        protected Appender initialValue() {
            return buildAppender(this.ndc);
        }
    }


    public MultiAppender() { /* nop */ }

    public boolean requiresLayout() {
        return true;
    }

    /**
     * Only marks this appender closed; per-NDC file appenders stay open until closeAppenderForNdc
     * removes them.
     */
    public void close() {
        this.closed = true;
    }

    protected void append(LoggingEvent event) {
        String ndc = event.getNDC();
        String head = NdcUtils.head(ndc);
        // A leading entry starting with AGENT: is dropped, so such events go to the same file as
        // the NDC without that prefix.
        if( (head != null) && head.startsWith("AGENT:") ) {
            ndc = NdcUtils.tail(ndc);
        }
        // An NDC with no entry yet, such as one not opened through LoggingContext, gets one here,
        // and it stays in the map until closeAppenderForNdc removes it.
        Appender appender = MultiAppender.getAppender(ndc);

        if( appender != null ) {
            appender.doAppend(event);
        }
    }

    @Override
    public void setLayout(Layout layout) {
        // Locks on the class because the layout is stored in a static field shared by all
        // instances.
        synchronized( MultiAppender.class ) {
            super.setLayout(layout);

            setLocalLayout(layout);
        }
    }

}
