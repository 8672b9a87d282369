package com.torrotix.anthill3.domain.reporting.velocity;

import com.torrotix.anthill3.domain.persistent.AbstractPersistent;
import com.torrotix.anthill3.domain.reporting.Report;
import com.torrotix.anthill3.domain.reporting.ReportMetaData;
import com.torrotix.anthill3.domain.security.User;
import com.torrotix.anthill3.domain.userprofile.UserProfile;
import com.torrotix.anthill3.persistence.UnitOfWork;
import com.torrotix.anthill3.runtime.scripting.ScriptEvaluator;
import com.torrotix.anthill3.runtime.scripting.ScriptException;
import com.torrotix.anthill3.services.template.TemplateApplication;
import com.torrotix.anthill3.services.template.TemplateHelper;
import com.torrotix.commons.util.ObjectUtil;

import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

/**
 * A report whose output is generated from a Velocity template.
 */
public class VelocityReport extends AbstractPersistent {
    private static final long serialVersionUID = 1L;

    /**
     * Logger.
     */
    static final Logger log = Logger.getLogger(Report.class);
    
    // ----< Persistence Data >---------------------------------------
    /**
     * The user-defined name for this report.
     */
    protected String name;
    
    /**
     * The user-defined description for this report.
     */
    protected String description;
    
    /**
     * The scripting language for the meta data.
     */
    protected String metaDataLanguage;

    /**
     * The meta data script.
     */
    protected String metaDataScript;

    /**
     * The context creation script.
     */
    protected String contextScript;
    
    /**
     * The scripting language for the context data.
     */
    protected String contextLanguage;
    
    /**
     * The content of the report template.
     */
    protected String templateContent;
    
    /**
     * The content type of this report.
     */
    protected String contentType;
    
    /**
     * True if the report is publicly available.
     */
    protected boolean publiclyAvailable = false;
    
    /**
     * True if the report should be integrated in the UI dashboard.
     */
    protected boolean dashboardIntegrated = false;
        
    /**
     * True if the report should be integrated in the UI project reporting. 
     */
    protected boolean projectIntegrated = false;
    
    /**
     * True if the report should be integrated in the UI workflow reporting.
     */
    protected boolean workflowIntegrated = false;
    
    /**
     * True if the report should be integrated in the UI build life reporting.
     */
    protected boolean buildLifeIntegrated = false;
    
    
    /**
     * The constructor.
     */
    public VelocityReport() {
    }

    /**
     * Passes isNew through to AbstractPersistent; the XML marshaller calls this with false to
     * build a report from a document.
     */
    protected VelocityReport(boolean isNew) {
        super(isNew);
    }

    /**
     * Sets the name for the report.
     * 
     * @param name The name of the report.
     */
    public void setName(String name) {
        // Only a real change, as judged by ObjectUtil.isEqual, marks the report dirty; setting the
        // value it already holds leaves the dirty state untouched. The other string setters follow
        // the same rule.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    /**
     * Gets the name for the report.
     * 
     * @return The name of the report.
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the description for the report.
     * 
     * @param description The description of the report.
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * Gets the description for the report.
     * 
     * @return The description of the report.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the content type of the report.
     * 
     * @return The content type of the report.
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Sets the content type of the report.
     * 
     * @param contentType The content type of the report.
     */
    public void setContentType(String contentType) {
        if (!ObjectUtil.isEqual(this.contentType, contentType)) {
            setDirty();
            this.contentType = contentType;
        }
    }

    /**
     * Gets the script for the meta data of the report.
     * 
     * @return The script associated with the meta data for the report.
     */
    public String getMetaDataScript() {
        return this.metaDataScript;
    }

    /**
     * Sets the script for the meta data of the report.
     * 
     * @param metaDataScript The script associated with the meta data for the
     *        report.
     */
    public void setMetaDataScript(String metaDataScript) {
        if (!ObjectUtil.isEqual(this.metaDataScript, metaDataScript)) {
            setDirty();
            this.metaDataScript = metaDataScript;
        }
    }

    /**
     * Gets the script language for the meta data of the report.
     * 
     * @return The script language associated with the meta data for the report.
     */
    public String getMetaDataLanguage() {
        return this.metaDataLanguage;
    }

    /**
     * Sets the script language for the meta data of the report.
     * 
     * @param metaDataLanguage The script language associated with the meta data
     *        for the report.
     */
    public void setMetaDataLanguage(String metaDataLanguage) {
        if (!ObjectUtil.isEqual(this.metaDataLanguage, metaDataLanguage)) {
            setDirty();
            this.metaDataLanguage = metaDataLanguage;
        }
    }

    /**
     * @return Returns the context script.
     */
    public String getContextScript() {
        return this.contextScript;
    }

    /**
     * Sets the context creation script.
     * 
     * @param contextScript The context creation script.
     */
    public void setContextScript(String contextScript) {
        if (!ObjectUtil.isEqual(this.contextScript, contextScript)) {
            setDirty();
            this.contextScript = contextScript;
        }
    }
    
    /**
     * @return Returns the script language of the context script.
     */
    public String getContextLanguage() {
        return this.contextLanguage;
    }

    /**
     * Sets the script language of the context creation script.
     * 
     * @param contextLanguage The script language of the context script.
     */
    public void setContextLanguage(String contextLanguage) {
        if (!ObjectUtil.isEqual(this.contextLanguage, contextLanguage)) {
            setDirty();
            this.contextLanguage = contextLanguage;
        }
    }

    /**
     * @return Returns the report template.
     */
    public String getTemplateContent() {
        return this.templateContent;
    }

    /**
     * Sets the report template.
     * 
     * @param templateContent The report template.
     */
    public void setTemplateContent(String templateContent) {
        if (!ObjectUtil.isEqual(this.templateContent, templateContent)) {
            setDirty();
            this.templateContent = templateContent;
        }
    }

    /**
     * Eval the meta data script.
     * 
     * @return the resulting ReportMetaData.
     * @throws ScriptException If a ScriptException occurs.
     */
    public ReportMetaData getMetaData() throws ScriptException {
        // Stays null only if the script itself evaluates to null.
        ReportMetaData metaData = null;

        try {
            // Any failure is logged with the report name and rethrown as a ScriptException,
            // including a ClassCastException when the script returns something other than a
            // ReportMetaData.
            metaData = (ReportMetaData) ScriptEvaluator.evaluate(
                metaDataScript, metaDataLanguage);
        }
        catch (Throwable e) {
            log.error("Error occurred evaluating meta data script of report '"
                + getName() + "'", e);
            throw new ScriptException(e);
        }
        
        return metaData;
    }

    /**
     * Run the report. Evaluates the script referenced by this report, which
     * creates the report context, which is passed to the report template,
     * generating the output.
     * 
     * @param props The properties specifying the runtime params of the report.
     * @param writer The Writer to output the report to.
     * @throws ScriptException If a ScriptException occurs.
     */
    public void runReport(Map<String, Object> props, Writer writer)
            throws ScriptException {
        // Requires a current UnitOfWork, whose user is used only for the log lines.
        UnitOfWork uow = UnitOfWork.getCurrent();
        
        User user = uow.getUser();
        // The same label appears in the start and completion log lines: the user name, plus the
        // full name in parentheses when a profile exists, or "<unknown>" with no user.
        String userLabel = "<unknown>";
        if (user != null) {
            userLabel = user.getName();
            
            UserProfile userProfile = user.getUserProfile();
            if (userProfile != null) {
                userLabel = userLabel + " (" + userProfile.getFullName() + ")";
            }
        }
        log.info("User '" + userLabel + "' requested report '" + getName() + "'.");
        
        // The finally block below logs the elapsed time whether the run succeeds or throws.
        long startTime = System.currentTimeMillis();
        try {
            // Eval the context script.
            Map<String, Object> finalProps = null;
            try {

                String[] names = null;
                Object[] values = null;
                // With null props, names and values stay null and are passed as such to the
                // evaluator.
                if (props != null) {
                    // One extra slot holds the whole map under the name "context"; for props {a=1,
                    // b=2} the script gets names [a, b, context] and values [1, 2, props].
                    names = new String[props.size() + 1];
                    values = new Object[props.size() + 1];

                    Set entrySet = props.entrySet();
                    Iterator entryIt = entrySet.iterator();
                    // Names and values share index i, so each name stays paired with its value in
                    // the map's iteration order.
                    int i = 0;
                    while (entryIt.hasNext()) {
                        Map.Entry entry = (Map.Entry) entryIt.next();

                        names[i] = (String) entry.getKey();
                        values[i] = entry.getValue();

                        i++;
                    }

                    // Make the map available as a context object.
                    names[names.length - 1] = "context";
                    values[values.length - 1] = props;
                }

                // Each property reaches the context script under its own name as well as through
                // the map.
                Object scriptProps = ScriptEvaluator.evaluate(contextScript,
                    contextLanguage, names, values);

                // Determine the context map.
                if (scriptProps != null && scriptProps instanceof Map) {
                    // Only a Map result replaces the props; any other result, including null,
                    // leaves the caller's props as the template context.
                    finalProps = (Map) scriptProps;
                }
                else {
                    finalProps = props;
                }
            }
            catch (Throwable e) {
                // Context script failures are logged here; template failures below are only
                // wrapped, not logged.
                log.error("Error occurred running report '" + getName() + "'", e);
                throw new ScriptException(e);
            }
            
            // Run the report.
            try {
                // A new engine is built and initialised for every run, so no engine state is
                // shared between reports or runs.
                VelocityEngine velocity = new VelocityEngine();

                // Initialize the velocimacro library empty.
                velocity.setProperty("velocimacro.library", "");
                
                // Use log4j.
                velocity.setProperty("runtime.log.logsystem.class",
                		"org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
                // Velocity's own log messages go to the log4j category named after
                // TemplateApplication, not to this class's logger.
                velocity.setProperty("runtime.log.logsystem.log4j.category", 
                		TemplateApplication.class.getName());
                
                // Must follow the setProperty calls; properties set after init do not take effect.
                velocity.init();
                // The context is filled from finalProps, which must be non-null; a null map fails
                // and surfaces as a ScriptException from the catch below.
                Context context = new VelocityContext();

                // Put all the args into the velocity context.
                Set entrySet = finalProps.entrySet();
                Iterator entryIt = entrySet.iterator();
                while (entryIt.hasNext()) {
                    Map.Entry entry = (Map.Entry) entryIt.next();

                    String propName = (String) entry.getKey();
                    Object propValue = entry.getValue();

                    // Keys are copied in iteration order; a property named "fn" is then replaced
                    // by the template helper.
                    context.put(propName, propValue);
                }

                // Add a reference to the template helper as 'fn'.
                context.put("fn",
                    TemplateHelper.getInstance(null));

                // Apply the template.
                velocity.evaluate(context, writer, "", 
                    templateContent);
            }
            catch (Throwable e) {
                // Velocity parse and render errors, and any exception from the helper or writer,
                // reach the caller only as a ScriptException.
                throw new ScriptException(e);
            }
        }
        finally {
            // Runs on both success and failure, so a failed report still logs its duration.
            long duration = System.currentTimeMillis() - startTime;
            log.info("User '" + userLabel + "' completed report '" + getName()
                + "' in " + duration + " ms.");
        }
    }

    /**
     * @return Returns the publiclyAvailable.
     */
    public boolean isPubliclyAvailable() {
        return publiclyAvailable;
    }

    /**
     * @param publiclyAvailable
     *            The publiclyAvailable to set.
     */
    public void setPubliclyAvailable(boolean publiclyAvailable) {
        // Boolean flags are marked dirty only when the value actually flips.
        if (publiclyAvailable != this.publiclyAvailable) {
            this.setDirty();
            this.publiclyAvailable = publiclyAvailable;
        }
    }

    /**
     * Determines if the report is integrated in the UI dashboard.
     * 
     * @return True if the report is integrated in the UI dashboard.
     */
    public boolean isDashboardIntegrated() {
        return dashboardIntegrated;
    }

    /**
     * Sets if the report is integrated in the UI dashboard.
     * 
     * @param ui Set to true if the report should be integrated in the UI dashboard.
     */
    public void setDashboardIntegrated(boolean ui) {
        if (ui != this.dashboardIntegrated) {
            this.setDirty();
            this.dashboardIntegrated = ui;
        }
    }
    
    /**
     * Determines if the report is integrated in the UI project reports.
     * 
     * @return True if the report is integrated in the UI project reports.
     */
    public boolean isProjectIntegrated() {
        return projectIntegrated;
    }
    
    /**
     * Sets if the report is integrated in the UI project reports.
     * 
     * @param ui Set to true if the report should be integrated in the UI project reports.
     */
    public void setProjectIntegrated(boolean ui) {
        if (ui != this.projectIntegrated) {
            this.setDirty();
            this.projectIntegrated = ui;
        }
    }
    
    /**
     * Determines if the report is integrated in the UI workflow reports.
     * 
     * @return True if the report is integrated in the UI workflow reports.
     */
    public boolean isWorkflowIntegrated() {
        return workflowIntegrated;
    }

    /**
     * Sets if the report is integrated in the UI workflow reports.
     * 
     * @param ui Set to true if the report should be integrated in the UI workflow reports.
     */
    public void setWorkflowIntegrated(boolean ui) {
        if (ui != this.workflowIntegrated) {
            this.setDirty();
            this.workflowIntegrated = ui;
        }
    }

    /**
     * Determines if the report is integrated in the UI build life reports.
     * 
     * @return True if the report is integrated in the UI build life reports.
     */
    public boolean isBuildLifeIntegrated() {
        return buildLifeIntegrated;
    }

    /**
     * Sets if the report is integrated in the UI build life reports.
     * 
     * @param ui Set to true if the report should be integrated in the UI build life reports.
     */
    public void setBuildLifeIntegrated(boolean ui) {
        if (ui != this.buildLifeIntegrated) {
            this.setDirty();
            this.buildLifeIntegrated = ui;
        }
    }

    /**
     * Fixed type label for every instance of this class.
     */
    public String getType() {
    	return "Velocity";
    }
}
