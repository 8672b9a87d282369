package com.torrotix.anthill3.runtime.scripting.helpers;

import com.torrotix.anthill3.domain.buildlife.BuildLife;
import com.torrotix.anthill3.domain.jobtrace.JobTrace;
import com.torrotix.anthill3.domain.reporting.ParamMetaData;
import com.torrotix.anthill3.domain.reporting.Report;
import com.torrotix.anthill3.domain.reporting.ReportFactory;
import com.torrotix.anthill3.domain.reporting.ReportMetaData;
import com.torrotix.anthill3.domain.reporting.ReportOutput;
import com.torrotix.anthill3.domain.reporting.velocity.VelocityReport;
import com.torrotix.anthill3.domain.reporting.velocity.VelocityReportFactory;
import com.torrotix.anthill3.domain.template.reporting.ReportTemplate;
import com.torrotix.anthill3.domain.template.reporting.ReportTemplateFactory;
import com.torrotix.anthill3.runtime.paths.PublishPathHelper;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.var.VarService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that run a report, by name or by instance, and write the rendered result to a
 * writer or return it as a string.
 */
public class ReportHelper {
    /**
     * Utility to run a report, get the results, and run a template on them.
     * @param reportName The name of the report.
     * @param templateName The name of the report template.
     * @param params The parameters to use in generating the report.
     * @return Report results run through the specified template.
     * @throws Exception From the report.
     * @throws Exception From the template.
     */
    public static String runTemplateReport(String reportName, String templateName, Map<String, Object> params) 
    	throws Exception {
	    // A name that restores to null is rejected later by the four-argument overload with
	    // "Report is required".
	    Report report = ReportFactory.getInstance().restoreForName(reportName);
	    ReportTemplate template = ReportTemplateFactory.getInstance().restoreForName(templateName);
	    StringWriter writer = new StringWriter();
	    runTemplateReport(report, template, params, writer);
		return writer.toString();
    }

    /**
     * Utility to run a report, get the results, and run a template on them.
     * @param reportName The name of the report.
     * @param templateName The name of the report template.
     * @param params The parameters to use in generating the report.
     * @param writer Output will be written to this stream.
     * @throws Exception From the report.
     * @throws Exception From the template.
     */
    public static void runTemplateReport(String reportName, String templateName, Map<String, Object> params, Writer writer) 
        throws Exception {
        Report report = ReportFactory.getInstance().restoreForName(reportName);
        ReportTemplate template = ReportTemplateFactory.getInstance().restoreForName(templateName);
        runTemplateReport(report, template, params, writer);
    }
    
    /**
     * Utility to run a report, get the results, and run a template on them.
     * @param report The report.
     * @param template The report template.
     * @param params The parameters to use in generating the report.
     * @return Report results run through the specified template.
     * @throws Exception From the report.
     * @throws Exception From the template.
     */
    public static String runTemplateReport(Report report, ReportTemplate template, Map<String, Object> params) 
	    throws Exception {
	    StringWriter writer = new StringWriter();
	    runTemplateReport(report, template, params, writer);
		return writer.toString();
    }

    /**
     * Utility to run a report, get the results, and run a template on them.
     * @param report The report.
     * @param template The report template.
     * @param params The parameters to use in generating the report.
     * @param writer Output will be written to this stream.
     * @throws Exception From the report.
     * @throws Exception From the template.
     */
    public static void runTemplateReport(Report report, ReportTemplate template, Map<String, Object> params, Writer writer) 
        throws Exception {
        // The checks run in the order report, template, writer, so the first missing one decides
        // the message.
        if (report == null) {
            throw new Exception("Report is required");
        }
        if (template == null) {
            throw new Exception("Report Template is required");
        }
        if (writer == null) {
            throw new Exception("Output is required");
        }
        // Only the local reference is replaced. Any required parameter then fails validation with
        // its label.
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        
        // Ensure the required parameters have a value.
        validateRequiredParameters(params, report.getMetaData());
        
        // Run the two-step process of running the report and then evaluating the template.
        ReportOutput output = report.runReport(params);
        // The template sees the report output only after the report has run in full. The trailing
        // three arguments are always null here.
        template.evaluate(report, output, writer, null, null, null);
    }
    
    public static String runVelocityReport(String reportName, Map<String, Object> params)
        throws Exception {
        VelocityReport report = VelocityReportFactory.getInstance().restoreForName(reportName);
        return runVelocityReport(report, params);
    }

    public static void runVelocityReport(String reportName, Map<String, Object> params, Writer writer)
        throws Exception {
        VelocityReport report = VelocityReportFactory.getInstance().restoreForName(reportName);
        runVelocityReport(report, params, writer);
    }
    
    public static String runVelocityReport(VelocityReport report, Map<String, Object> params) 
        throws Exception {
        StringWriter writer = new StringWriter();
        runVelocityReport(report, params, writer);
        return writer.toString();
    }
    
    public static void runVelocityReport(VelocityReport report, Map<String, Object> params, Writer writer) 
        throws Exception {
        // Same checks as the template path, minus the template. The report writes straight to the
        // writer.
        if (report == null) {
            throw new Exception("Report is required");
        }
        if (writer == null) {
            throw new Exception("Output is required");
        }
        if (params == null) {
            params = new HashMap<String, Object>();
        }
        
        // Ensure the required parameters have a value.
        validateRequiredParameters(params, report.getMetaData());
        
        report.runReport(params, writer);
    }
    
    /**
     * Ensure that each <code>ParamMetaData</code> marked as required has
     * a value in the parameters map.  Throw an exception, otherwise.
     * 
     * @param params The map to check.
     * @param rmd The report meta data describing the parameters.
     * @throws Exception An error occurred or the parameter is not present.
     *         the exception message will indicate the required parameter.
     */
    private static void validateRequiredParameters(Map<String, Object> params, ReportMetaData rmd)
        throws Exception {
        
        if (rmd != null) {
            // A null meta data or parameter array means nothing is validated.
            ParamMetaData[] pmdArray = rmd.getParameterArray();
            if (pmdArray != null) {
                for (int i = 0; i < pmdArray.length; ++i) {
                    ParamMetaData pmd = pmdArray[i];
                    
                    if (pmd.isRequired()) {
                        // Required values are cast to String. A required parameter set to another
                        // type throws ClassCastException instead of the "is required" message.
                        String value = (String) params.get(pmd.getName());
                        if (StringUtil.isEmpty(value)) {
                            // The message uses the label, not the parameter name.
                            throw new Exception(pmd.getLabel() + " is required");
                        }
                    }
                }
            }
        }
    }

    /**
     * Store a buildLife artifact in the reports publish directory.  The build 
     * life and job must be at the locked.  The method assumes that the
     * publish happens during a job run on the local server.
     *
     * @param reportName the name of the report.
     * @param fileName the name of the file the content should be put in.
     * @param content the contents of the file.
     * @throws Exception
     */
    public static void publishBuildLifeReportFile(String reportName, String fileName, String content)
        throws Exception {
        
        // The text is encoded as UTF-8 bytes. Null content throws before any file is opened.
        publishBuildLifeReportFile(reportName, fileName, new ByteArrayInputStream(content.getBytes("UTF-8"))); //$NON-NLS-1$
    }
    
    /**
     * Store a buildLife artifact in the reports publish directory.  The build 
     * life and job must be at the locked.  The method assumes that the
     * publish happens during a job run on the local server.
     *
     * @param reportName the name of the report.
     * @param fileName the name of the file the content should be put in.
     * @param content the contents of the file.
     * @throws Exception
     */
    public static void publishBuildLifeReportFile(String reportName, String fileName, InputStream content)
        throws Exception {
        
        // The writer opened here is closed even if the copy throws.
        Writer writer = publishBuildLifeReportFile(reportName, fileName);
        try {
            IO.copy(IO.reader(content), writer);
        }
        finally {
            writer.close();
        }
    }
    
    /**
     * Get a writer for a buildLife artifact in the reports publish directory. 
     * The build life and job must be at the locked.  The method assumes that 
     * the publish happens during a job run on the local server.
     *
     * @param reportName the name of the report.
     * @param fileName the name of the file the content should be put in.
     * @throws Exception
     */
    public static Writer publishBuildLifeReportFile(String reportName, String fileName) 
        throws Exception {

        // A current build life is checked first, then a job trace. Either missing one throws
        // before any path is built.
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        if (buildLife == null) {
            throw new Exception("BuildLife is required");
        }
        
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace == null) {
            throw new Exception("Job is required");
        }
        
        // The publish path depends on the job trace and report name. It is passed through
        // VarService.resolve before it is used as a directory.
        String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(jobTrace, reportName);

        VarService vs = VarService.getInstance();
        File reportDir = new File(vs.resolve(artifactPubDirPath));
        FileUtils.assertDirectory(reportDir);

        // fileName is used as given, relative to the report directory.
        File reportFile = new File(reportDir, fileName);
        // The caller owns the returned writer and must close it.
        return IO.writer(reportFile);
    }
}
