/*
 * Renders a report by running the stored template text through a new Velocity engine and writing
 * the result to the caller's writer. The full evaluate method first logs who asked. It then binds
 * the report, its output and any web request, response and URL into a Velocity context, lets an
 * optional BeanShell context script change that context, and renders. The three-argument form
 * passes nulls for the web values. Start and end are both logged with the elapsed time, even when
 * rendering fails.
 */
package com.torrotix.anthill3.domain.template.reporting;

import com.torrotix.anthill3.domain.reporting.Report;
import com.torrotix.anthill3.domain.reporting.ReportOutput;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.template.Template;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * This class is used to process templates used for rendering report content.
 */
public class ReportTemplate extends Template {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ReportTemplate.class);

    /**
     * Constructor
     */
    public ReportTemplate() {
        super();
    }
    
    /**
     * Constructor
     * @param isNew whether this instance is new or not
     */
    public ReportTemplate(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Precondition: report must not be null, since its name is read for both log lines, and a
     * current unit of work must exist. The writer is written to but not closed or flushed here, so
     * the caller owns it. Any exception from the script or the template reaches the caller.
     */
    public void evaluate(Report report, ReportOutput output, Writer writer, 
            String reportUrl, HttpServletRequest request, HttpServletResponse response)
    throws Exception {
        UnitOfWork uow = UnitOfWork.getCurrent();
        User user = uow.getUser();
        // The label stays as this placeholder when no user is bound. With user name admin and
        // profile full name Site Admin it becomes "admin (Site Admin)".
        String userLabel = "<unknown>";
        
        if (user != null) {
            userLabel = user.getName();
            UserProfile userProfile = user.getUserProfile();
            
            if (userProfile != null)  {
                userLabel += " (" + userProfile.getFullName() + ")";
            }
        }

        log.info("User '" + userLabel + "' requested report '" + report.getName() + "'.");
        
        long startTime = System.currentTimeMillis();
        
        try {
            // A new engine is built and initialized on each call, so no settings or cached state
            // carry over from one report to the next.
            VelocityEngine velocity = new VelocityEngine();
            
            velocity.setProperty("velocimacro.library", "");
            // Sends Velocity's own log output to log4j under this class's logger category, so
            // template errors appear next to the report log lines.
            velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
            velocity.setProperty("runtime.log.logsystem.log4j.category", ReportTemplate.class.getName());
            
            velocity.init();
    
            Context context = new VelocityContext();
            context.put("report",  report);
            context.put("output", output);
            
            // Null web values are left out of the context rather than bound as null, so in the
            // three-argument form the template sees them as undefined.
            if (request != null) {
                context.put("request", request);
            }
            
            if (response != null) {
                context.put("response", response);
            }
            
            if (reportUrl != null) {
                context.put("reportUrl", reportUrl);
            }

            // Blank or whitespace-only scripts are skipped. The script runs before rendering, so
            // anything it puts into the context is visible to the template.
            String contextScript = getContextScript();
            if (contextScript != null && contextScript.trim().length() > 0) {
                try {
                    Map<String, Object> scriptParams = new HashMap<>();
                    scriptParams.put("context", context);

                    ScriptEvaluator.evaluate(contextScript, "beanshell", scriptParams);
                }
                catch (Exception e) {
                    log.error("Error executing script: " + e.getMessage(), e);
                    log.debug("Script contents: " + contextScript);
                    // The failure is logged, with the script text at debug level, and then
                    // rethrown, so rendering never runs on a half-prepared context.
                    throw e;
                }
            }
    
            velocity.evaluate(context, writer, "", getTemplateText());
        }
        finally {        
            // This runs in finally, so a failed render still logs a completion line with the time
            // spent up to the failure.
            long duration = System.currentTimeMillis() - startTime;
            
            log.info("User '" + userLabel + "' completed report '" + report.getName() + "' in " + duration + " ms.");
        }
    }

    /**
     * Meant for use outside a web request: no request, response or report URL is bound.
     */
    public void evaluate(Report report,  ReportOutput output, Writer writer)
            throws Exception {
        evaluate(report, output, writer, null, null, null);
    }
    
}
