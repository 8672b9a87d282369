package com.torrotix.anthill3.domain.reporting;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.ScriptException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Abstraction of the data that defines a report.
 */
public class Report extends AbstractPersistent {
    private static final long serialVersionUID = 1L;

    final static Logger log = Logger.getLogger(Report.class);

    //**************************************************************************
    // Instance Data
    //**************************************************************************
    String name;
    String description;

    /**
     * Each script is passed to ScriptEvaluator together with the language field that follows it.
     */
    String metaDataScript;
    String metaDataLanguage;

    String reportScript;
    String reportLanguage;

    boolean publiclyAvailable = false;


    //**************************************************************************
    // Constructors
    //**************************************************************************
    /**
     * Constructor.
     */
    public Report() {
    }

    /**
     * Constructor.
     * 
     * @param isNew
     */
    public Report(boolean isNew) {
        super(isNew);
    }


    //**************************************************************************
    // Accessors
    //**************************************************************************
    /**
     * @param name the name of this report
     */
    public void setName(String name) {
        // Every setter calls setDirty() before it assigns. New setters should do the same.
        setDirty();
        this.name = name;
    }

    /**
     * @return the name of this report
     */
    @Override
    public String getName() {
        return this.name;
    }


    /**
     * @param description the description of this report
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @return the description of this report
     */
    public String getDescription() {
        return this.description;
    }

    //--------------------------------------------------------------------------
    /**
     * @return the metaDataScript
     */
    public String getMetaDataScript() {
        return metaDataScript;
    }

    /**
     * @param metaDataScript the metaDataScript to set
     */
    public void setMetaDataScript(String metaDataScript) {
        setDirty();
        this.metaDataScript = metaDataScript;
    }

    /**
     * @return the language in which the meta data script is written
     */
    public String getMetaDataLanguage() {
        return metaDataLanguage;
    }

    /**
     * @param metaDataLanguage the language in which the meta data script is written
     */
    public void setMetaDataLanguage(String metaDataLanguage) {
        setDirty();
        this.metaDataLanguage = metaDataLanguage;
    }

    //--------------------------------------------------------------------------
    /**
     * @return the reportScript
     */
    public String getReportScript() {
        return reportScript;
    }

    /**
     * @param reportScript the reportScript to set
     */
    public void setReportScript(String reportScript) {
        setDirty();
        this.reportScript = reportScript;
    }

    /**
     * @return the language in which the report script is written
     */
    public String getReportLanguage() {
        return reportLanguage;
    }

    /**
     * @param reportLanguage the language in which the report script is written
     */
    public void setReportLanguage(String reportLanguage) {
        setDirty();
        this.reportLanguage = reportLanguage;
    }


    //**************************************************************************
    // Instance Methods
    //**************************************************************************
    public ReportMetaData getMetaData() throws ScriptException {
        // Any failure is logged with the report name and rethrown as ScriptException. That
        // includes a script result that is not a ReportMetaData, which fails the cast. A null
        // result is returned as null.
        ReportMetaData metaData = null;
        try {
            metaData = (ReportMetaData) ScriptEvaluator.evaluate(metaDataScript, metaDataLanguage);
        }
        catch (Throwable e) {
            log.error("Error occurred evaluating meta data script of report '" + getName() + "'", e);

            throw new ScriptException(e);
        }

        return metaData;
    }


    //--------------------------------------------------------------------------
    public ReportOutput runReport(String[] paramNames, String[] paramValues) throws ScriptException {
        // Convert the parameters into a map keyed by the arguments
        // which will be able to be accessed directly by the scripts
        Map<String, Object> params = new HashMap<String, Object>();
        // paramValues must be at least as long as paramNames, and any extra values are ignored. A
        // repeated name keeps its last value.
        for (int i = 0; i < paramNames.length; i++) {
            params.put(paramNames[i], paramValues[i]);
        }

        // Run the report
        return runReport(params);
    }

    //--------------------------------------------------------------------------
    public ReportOutput runReport(Map<String, Object> params) throws ScriptException {
        // Evaluate the report script
        ReportOutput output = null;

        // Add the meta data to the parameters
        params.put("metaData", getMetaData());

        // Evaluate the script
        try {
            // params is the caller's own map, which now also holds "metaData" and replaces any
            // earlier entry of that name. The meta-data script has already run, so if it fails,
            // the report script never runs.
            output = (ReportOutput) ScriptEvaluator.evaluate(reportScript, reportLanguage, params);
        }
        catch (Throwable e) {
            // Any failure, including a result that is not a ReportOutput, is logged and rethrown
            // as ScriptException.
            log.error("Error occurred running report '" + getName() + "'", e);

            throw new ScriptException(e);
        }

        return output;
    }

    //--------------------------------------------------------------------------
    public boolean isPubliclyAvailable() {
        return publiclyAvailable;
    }

    //--------------------------------------------------------------------------
    public void setPubliclyAvailable(boolean publiclyAvailable) {
        setDirty();
        this.publiclyAvailable = publiclyAvailable;
    }
    
    //--------------------------------------------------------------------------
    public String getType() {
        return "Template";
    }
}
