package com.torrotix.anthill3.services.template;

import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.services.jobs.JobStatusEnum;
import com.torrotix.commons.util.SynchronizedDateFormat;
import com.torrotix.commons.xml.XMLUtils;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class is a wrapper meant to be passed into a Velocity context
 * for execution of Velocity-based (naturally) functions.
 *
 */
public final class TemplateHelper {
    private static final Logger log = Logger.getLogger(TemplateHelper.class.getName());

    /**
     * Builds an instance of the {@link TemplateHelper} for the corresponding
     * TemplateApplication object.
     * @param templateApp
     *              the application linked with the helper.
     * @return the built instance.
     */
    public static TemplateHelper getInstance(TemplateApplication templateApp) {
        // Each call builds a new helper bound to the given application, so templates can read and
        // change that application's properties.
        return new TemplateHelper(templateApp);
    }
    
    private final TemplateApplication templateApp;
    
    private TemplateHelper(TemplateApplication templateApp) {
        this.templateApp = templateApp;
    }

    /**
     * @param status
     * @return boolean is success status
     */
    public boolean isSuccess(JobStatusEnum status) {
        // The status is compared by identity, so a null status gives false in every is* check.
        return status == JobStatusEnum.SUCCESS;
    }

    /**
     * @param status
     * @return boolean is failed status
     */
    public boolean isFailed(JobStatusEnum status) {
        return status == JobStatusEnum.FAILED;
    }
    
    /**
     * @param status
     * @return boolean is running status
     */
    public boolean isRunning(JobStatusEnum status) {
        return status == JobStatusEnum.RUNNING;
    }
    
    /**
     * @param status
     * @return boolean is queued status
     */
    public boolean isQueued(JobStatusEnum status) {
        return status == JobStatusEnum.QUEUED;
    }
    
    /**
     * @param status
     * @return boolean is aborting status
     */
    public boolean isAborting(JobStatusEnum status) {
        return status == JobStatusEnum.ABORTING;
    }
    
    /**
     * @param status
     * @return boolean is aborted status
     */
    public boolean isAborted(JobStatusEnum status) {
        return status == JobStatusEnum.ABORTED;
    }
    
    /**
     * Convert a java.util.Date to a String using the format
     * EEE, d MMM yyyy HH:mm:ss Z.
     * @param date
     * @return the formatted date as String
     */
    public String formatDate(Date date) {
        return formatDate(date, "EEE, d MMM yyyy HH:mm:ss Z");
    }
    
    /**
     * Convert a java.util.Date to a String with a specific format string.
     * @param date
     * @param format
     * @return the formatted date as String
     */
    public String formatDate(Date date, String format) {
        String result = null;

        // Any failure is logged and null is returned.
        try {
            SynchronizedDateFormat formatter =
                SynchronizedDateFormat.getInstance(format);
            result = formatter.format(date);
        }
        catch (Exception e) {
            log.error(e.getMessage(),e);
        }

        return result;
    }

    /**
     * @param time in milliseconds
     * @return time in seconds.
     */
    public float duration(long time) {
        float result = 0;

        // Zero or negative times give 0. For example, 1500 ms gives 1.5.
        if(time>0){
            try {
                result = time/1000f;
            }
            catch (Exception e) {
                log.error(e.getMessage(),e);
            }
        }
        return result;
    }
    
    /**
     * Compute the difference in seconds between two Date instances.
     * @param start Date
     * @param stop Date (now if null)
     * @return the difference
     */
    public float duration(Date start, Date stop) {
        float result = 0f;

        try {
            // A null start is caught and logged below, and the result is 0.
            if (start == null) {
                throw new NullPointerException("start is null");
            }
            if (stop == null) {
                stop = new Date();
            }

            long startTime = start.getTime();
            long stopTime = stop.getTime();

            // The result is negative if stop is before start. For example, 2500 ms apart gives
            // 2.5. A float keeps only about 7 significant digits.
            result = ((float) (stopTime - startTime)) / 1000.0f;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }
    
    /**
     * Format a float with a given format string.
     * @param number Number
     * @param format String
     * @return the formatted number
     */
    public String formatNumber(float number, String format) {
        String result = null;
        
        try {
            // A new DecimalFormat is made per call, so no formatter is shared. An invalid pattern
            // throws, is logged, and null is returned.
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Format a double with a given format string.
     * @param number Number
     * @param format String
     * @return the formatted number
     */
    public String formatNumber(double number, String format) {
        String result = null;
        
        try {
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Format a string that represents a number with a given format string.
     * @param number Number
     * @param format String
     * @return the formatted number
     */
    public String formatNumber(String number, String format) {
        String result = null;
        
        try {
            // The string is parsed as a double before formatting. An unparsable or null string
            // is logged and gives null.
            result = formatNumber(Double.parseDouble(number), format);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Get a property on the TemplateApplication
     * @param name
     * @return Object
     *            the property value
     */
    public Object getProperty(String name) {
        // Template variables were copied into the Velocity context before rendering. Changing
        // properties through these methods does not change variables that are already set.
        return this.templateApp.getProperty(name);
    }
    
    /**
     * Get the names of properties on the TemplateApplication
     * @return String[]
     */
    public String[] getPropertyNameArray() {
        return this.templateApp.getPropertyNameArray();
    }
    
    /**
     * Remove a property from the TemplateApplication
     * @param name
     * @return Object
     *            the removed property
     */
    public Object removeProperty(String name) {
        return this.templateApp.removeProperty(name);
    }

    /**
     * Set a property on the TemplateApplication
     * @param name
     * @param value
     */
    public void setProperty(String name, Object value) {
        this.templateApp.setProperty(name, value);
    }
    
    /**
     * Evaluate a script.
     * @param script String
     * @return the result Object
     */
    public Object executeScript(String script) {
        return ScriptEvaluator.evaluate(script);
    }
    
    /**
     * Escape xml data.
     * @param data String
     * @return String
     */
    public String escapeXml(String data) {
        return XMLUtils.escapeStringAndNull(data);
    }
}
